/*
 * Shows a full-screen camera scanner that reads a QR code and hands its text back to the calling
 * activity. onCreate builds the whole view tree in code, then either starts the camera or asks for
 * camera permission first. startCamera fetches the CameraX provider, and bindCameraUseCases
 * attaches a preview and a frame analyzer to the back camera. Each frame goes to ML Kit in
 * processImageProxy, and the first non-empty text or URL barcode reaches handleQRCodeDetected,
 * which stops the camera, vibrates and finishes with the value. Failures go to showError, which
 * shows a toast and finishes.
 */
package com.obbero.GameGhost.qrcode

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class QRCodeScannerActivity : AppCompatActivity() {

    /**
     * cameraProvider, imageAnalysis and cameraExecutor are filled in while the camera starts and
     * set back to null by stopScanning, so a second stopScanning call finds nothing to release.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var cameraExecutor: ExecutorService? = null
    /**
     * previewView is created in setupUI, but the two views below are only created in the block
     * setupUI posts, so they stay null until that block runs.
     */
    private var previewView: PreviewView? = null
    private var scanFrameView: View? = null
    private var scanLineView: View? = null

    /**
     * Registered as a field initializer because the launcher has to exist before the activity
     * reaches STARTED; a denied permission closes the screen through showError.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                startCamera()
            } else {
                showError("需要摄像头权限才能扫码")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        try {
            // 沉浸式全屏
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )

            // setupUI must run before startCamera, because bindCameraUseCases quietly returns
            // while previewView is still null.
            setupUI()

            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startCamera()
            } else {
                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        } catch (e: Exception) {
            // Any setup failure logs and closes the screen rather than leaving a blank activity.
            Log.e("QRCodeScanner", "onCreate失败", e)
            showError("初始化失败: ${e.message}")
        }
    }

    private fun setupUI() {
        val container = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(0xCC000000.toInt())
        }

        // 相机预览
        previewView = PreviewView(this).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        container.addView(previewView)

        // 等布局完成后创建扫描框
        container.post {
            // The frame is 70% of the shorter screen side: on a 1080 x 2340 screen minSize is
            // 1080, so frameSize is 756, square and centred.
            val displayMetrics = resources.displayMetrics
            val minSize = minOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
            val frameSize = (minSize * 0.7).toInt()

            // 扫描框（白色边框）
            scanFrameView = FrameLayout(this).apply {
                layoutParams = FrameLayout.LayoutParams(frameSize, frameSize).apply {
                    gravity = Gravity.CENTER
                }
                background = createBorderDrawable()
            }
            container.addView(scanFrameView)

            // 四角装饰（白色粗体）
            addCorners(scanFrameView as FrameLayout, frameSize)

            // 扫描线（蓝色动画）
            scanLineView = View(this).apply {
                // The line spans the frame width, is 4 px high and starts at the top;
                // startScanLineAnimation moves it with translationY, not with margins.
                layoutParams = FrameLayout.LayoutParams(frameSize, 4).apply {
                    topMargin = 0
                }
                setBackgroundColor(0xCC3A82F7.toInt()) // 蓝色半透明
            }
            scanFrameView?.let { (it as ViewGroup).addView(scanLineView) }

            // 启动扫描线动画
            startScanLineAnimation()
        }

        // 顶部关闭按钮
        val closeButton = FrameLayout(this).apply {
            // Sizes and margins here are raw pixels, not dp, so the button takes up less physical
            // space on denser screens.
            layoutParams = FrameLayout.LayoutParams(80, 80).apply {
                topMargin = getStatusBarHeight() + 32
                marginEnd = 32
                gravity = Gravity.TOP or Gravity.END
            }
            setOnClickListener { finish() }
            // 圆形半透明背景
            val circleDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xE6FFFFFF.toInt()) // 白色半透明
            }
            background = circleDrawable
        }

        // 关闭图标（X）
        val closeIcon = ImageView(this).apply {
            setImageDrawable(createCloseIconDrawable())
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                // The 20 px margins leave a 40 x 40 area inside the 80 px circle, the same size as
                // the bitmap from createCloseIconDrawable.
                setMargins(20, 20, 20, 20)
            }
        }
        closeButton.addView(closeIcon)
        container.addView(closeButton)

        // 顶部文字提示
        val topInfoContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = getStatusBarHeight() + 48
            }
        }

        val titleText = TextView(this).apply {
            text = "扫码登录"
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = 8
                setMargins(0, 0, 0, 8)
            }
        }
        topInfoContainer.addView(titleText)

        val descText = TextView(this).apply {
            text = "扫描Web端登录二维码"
            textSize = 14f
            setTextColor(0xE6FFFFFF.toInt())
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 0)
            }
        }
        topInfoContainer.addView(descText)
        container.addView(topInfoContainer)

        // 底部提示
        val bottomText = TextView(this).apply {
            text = "请将二维码对准扫描框"
            textSize = 13f
            setTextColor(0xE6FFFFFF.toInt())
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // Places the text above the navigation bar; getNavigationBarHeight gives 0 when
                // the system dimension is not found.
                bottomMargin = getNavigationBarHeight() + 40
                gravity = Gravity.BOTTOM
            }
        }
        container.addView(bottomText)

        setContentView(container)
    }

    private fun createBorderDrawable(): Drawable {
        return GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            // A 4 px white stroke over a transparent fill, so the camera preview stays visible
            // inside the frame.
            setStroke(4, Color.WHITE)
            cornerRadius = 0f
        }
    }

    private fun createCloseIconDrawable(): Drawable {
        // Draws an X on a 40 x 40 bitmap: with a 12 px margin, end is 28, so the strokes run from
        // (12,12) to (28,28) and from (28,12) to (12,28).
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            color = 0xFF333333.toInt()
            strokeWidth = 4f
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
        }
        val margin = 12f
        val end = 40f - margin
        canvas.drawLine(margin, margin, end, end, paint)
        canvas.drawLine(end, margin, margin, end, paint)
        return BitmapDrawable(resources, bitmap)
    }

    private fun addCorners(frameView: FrameLayout, frameSize: Int) {
        // Each corner is a 60 px arm 6 px thick. With frameSize 756 the right corners start at x
        // 696 and the bottom ones at y 750, so every arm ends flush with a frame edge.
        val cornerSize = 60
        val cornerWidth = 6
        addCorner(frameView, 0, 0, cornerSize, cornerWidth, true, true)
        addCorner(frameView, frameSize - cornerSize, 0, cornerSize, cornerWidth, true, false)
        addCorner(frameView, 0, frameSize - cornerWidth, cornerSize, cornerWidth, false, true)
        addCorner(frameView, frameSize - cornerSize, frameSize - cornerWidth, cornerSize, cornerWidth, false, false)
    }

    private fun addCorner(
        parent: ViewGroup,
        x: Int, y: Int, length: Int, width: Int,
        isTop: Boolean, isLeft: Boolean
    ) {
        // 横线
        View(this).apply {
            layoutParams = FrameLayout.LayoutParams(length, width).apply {
                leftMargin = x
                topMargin = y
            }
            setBackgroundColor(Color.WHITE)
            parent.addView(this)
        }
        // 竖线
        val vx = if (isLeft) x else x + length - width
        val vy = if (isTop) y else y - length + width
        View(this).apply {
            layoutParams = FrameLayout.LayoutParams(width, length).apply {
                leftMargin = vx
                topMargin = vy
            }
            setBackgroundColor(Color.WHITE)
            parent.addView(this)
        }
    }

    private fun startScanLineAnimation() {
        scanLineView?.let { scanLine ->
            scanFrameView?.let { frame ->
                // 等扫描框完成测量后再取高度
                frame.post {
                    val frameHeight = frame.height
                    val lineHeight = scanLine.height

                    // With a 756 px frame and a 4 px line, the line moves from 0 to 752 px in 2 s,
                    // then back, repeating forever; the animator is not kept in a field.
                    ObjectAnimator.ofFloat(scanLine, "translationY", 0f, (frameHeight - lineHeight).toFloat()).apply {
                        duration = 2000
                        repeatCount = ObjectAnimator.INFINITE
                        repeatMode = ObjectAnimator.REVERSE
                        start()
                    }
                }
            }
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the future completes, so get() returns
        // without blocking and binding happens on the UI thread.
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                bindCameraUseCases()
            } catch (e: Exception) {
                showError("初始化摄像头失败: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCameraUseCases() {
        // Returns without any message if the provider or the preview view is missing.
        val provider = cameraProvider ?: return
        val view = previewView ?: return

        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(view.surfaceProvider)
        }

        // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed, so analysis
        // works on recent frames instead of a growing queue.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also { analysis ->
                val executor = Executors.newSingleThreadExecutor()
                // A new single-thread executor is made on each bind and kept so stopScanning can
                // shut it down.
                cameraExecutor = executor
                analysis.setAnalyzer(executor) { imageProxy -> processImageProxy(imageProxy) }
            }
        imageAnalysis = analysis

        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        try {
            // unbindAll removes earlier use cases before binding preview and analysis to this
            // activity's lifecycle.
            provider.unbindAll()
            provider.bindToLifecycle(this, cameraSelector, preview, analysis)
        } catch (e: Exception) {
            showError("启动摄像头失败: ${e.message}")
        }
    }



    @OptIn(ExperimentalGetImage::class)
    private fun processImageProxy(imageProxy: ImageProxy) {
        // A frame without an image is closed at once; every path must close the ImageProxy, or
        // CameraX delivers no further frames to the analyzer.
        val mediaImage = imageProxy.image ?: run {
            try { imageProxy.close() } catch (_: Exception) {}
            return
        }
        try {
            val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            // A new scanner client is created for each frame and closed in the complete listener
            // below.
            val client = BarcodeScanning.getClient()
            var scanned = false

            client.process(inputImage)
                .addOnSuccessListener { barcodes ->
                    try {
                        for (barcode in barcodes) {
                            // Only text and URL barcodes count; the first one with a non-empty raw
                            // value wins and the loop stops.
                            if (barcode.valueType == Barcode.TYPE_TEXT || barcode.valueType == Barcode.TYPE_URL) {
                                val qr = barcode.rawValue ?: ""
                                if (qr.isNotEmpty()) {
                                    scanned = true
                                    // runOnUiThread keeps handleQRCodeDetected on the main thread,
                                    // where it finishes the activity.
                                    runOnUiThread { handleQRCodeDetected(qr) }
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("QRCodeScanner", "处理二维码结果失败", e)
                    }
                }
                .addOnFailureListener { e ->
                    Log.e("QRCodeScanner", "二维码识别失败", e)
                }
                .addOnCompleteListener {
                    // The proxy is closed only after ML Kit finishes, because the InputImage wraps
                    // the proxy's media image.
                    try { imageProxy.close() } catch (_: Exception) {}
                    client.close()
                }
        } catch (e: Exception) {
            Log.e("QRCodeScanner", "处理图像失败", e)
            try { imageProxy.close() } catch (_: Exception) {}
        }
    }

    private fun handleQRCodeDetected(qrcodeData: String) {
        try {
            // Stopping first detaches the analyzer and unbinds the camera before the result is
            // returned.
            stopScanning()

            // 震动反馈
            try {
                // Vibration errors are caught here so the result is still returned.
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            } catch (e: Exception) {
                Log.e("QRCodeScanner", "震动反馈失败", e)
            }

            val intent = Intent().apply {
                putExtra("qrcodeData", qrcodeData)
            }
            // The caller reads the code from the "qrcodeData" extra along with RESULT_OK.
            setResult(RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            Log.e("QRCodeScanner", "处理二维码结果失败", e)
            showError("处理二维码失败: ${e.message}")
        }
    }

    private fun stopScanning() {
        // Each step skips null fields, so calling this again from onDestroy after a scan does
        // nothing.
        try {
            imageAnalysis?.clearAnalyzer()
            imageAnalysis = null
            cameraProvider?.unbindAll()
            cameraProvider = null
            cameraExecutor?.shutdown()
            cameraExecutor = null
        } catch (e: Exception) {
            Log.e("QRCodeScanner", "停止扫描失败", e)
        }
    }

    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    private fun getStatusBarHeight(): Int {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        val h = if (id > 0) resources.getDimensionPixelSize(id) else 0
        // Falls back to 24 dp when the dimension is missing or zero; at density 3 that is 72 px.
        return if (h == 0) (24 * resources.displayMetrics.density).toInt() else h
    }

    private fun getNavigationBarHeight(): Int {
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (id > 0) return resources.getDimensionPixelSize(id)
        return 0
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the camera and executor however the activity closes, including through the
        // close button.
        stopScanning()
    }
}
