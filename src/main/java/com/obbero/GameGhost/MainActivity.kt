/*
 * Hosts the game page in one full-screen WebView and connects it to native sharing, payment, QR
 * scanning and media picking. onCreate registers two activity-result launchers before building the
 * WebView, because configureWebView hands both to AndroidBridge. The picker launcher is shared:
 * while a WebView file chooser is pending (fileUploadCallback non-null), its results go to
 * handleFileChooserResult, otherwise to the bridge's video and image handlers. Navigation stays on
 * https pages of one host, and every finished page receives the status bar height as a JavaScript
 * global. Activity results are forwarded to the QQ SDK, and matching callback URIs go to
 * AlipayPayManager.
 */
package com.obbero.GameGhost

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.obbero.GameGhost.bridge.AndroidBridge
import com.obbero.GameGhost.payment.PaymentInterface
import com.obbero.GameGhost.share.ShareInterface
import com.obbero.GameGhost.share.ShareManager
import com.obbero.GameGhost.wechat.WeChatPayWebInterfaceV2
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent

class MainActivity : ComponentActivity() {

    /**
     * Both IDs are passed to their SDKs in initSharePlatforms; the QQ ID also goes to
     * ShareManager.
     */
    private val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    private val QQ_APP_ID = "YOUR_QQ_APP_ID"


    /**
     * Stays null if Tencent.createInstance throws inside initSharePlatforms.
     */
    private var mTencent: Tencent? = null

    private var mWxApi: IWXAPI? = null

    // 文件选择与扫码相关
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Both launchers must be assigned in onCreate before configureWebView reads them, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var qrCodeScannerLauncher: ActivityResultLauncher<Intent>
    private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 必须注册扫码 Launcher（必须在 Activity 创建时注册）
        qrCodeScannerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            // 在 Activity 级别处理扫码结果
            AndroidBridge.getInstance()?.handleQRCodeResult(result)
        }
        
        // 注册图片选择 Launcher（用于视频选择和文件选择器）
        imagePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            // 优先处理 WebView 文件选择器回调
            if (fileUploadCallback != null) {
                // A pending WebView chooser takes the result from this shared launcher; returning
                // here keeps the bridge handlers from consuming the same result.
                handleFileChooserResult(result)
                return@registerForActivityResult
            }
            // 否则处理视频选择
            AndroidBridge.getInstance()?.handleVideoPickerResult(result)
            // Both bridge handlers are called with the same result, video first, then image.
            AndroidBridge.getInstance()?.handleImagePickerResult(result)
        }
        
        // 初始化应用
        initializeApp()
    }

    /**
     * Called only after both launchers are registered, since configureWebView passes them to
     * AndroidBridge; SDK setup runs before the page loads so ShareManager is initialized before
     * page script can reach the Share interface.
     */
    private fun initializeApp() {
        initSharePlatforms()

        // 创建并配置WebView
        val webView = WebView(this)
        setContentView(webView)
        configureWebView(webView)

        // 加载游戏网站
        webView.loadUrl("https://app.example")
    }
    /**
     * One try covers every SDK step, so an exception in an earlier step skips the later ones
     * (including ShareManager) and is reported by a long toast.
     */
    private fun initSharePlatforms() {
        try {
            // 创建 Tencent 实例（必须在应用启动时创建一次）
            mTencent = Tencent.createInstance(QQ_APP_ID, applicationContext)

            // 初始化QQ SDK（已在上面创建实例）
            Tencent.setIsPermissionGranted(true)
            
            // 初始化微信SDK
            mWxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true)
            mWxApi?.registerApp(WECHAT_APP_ID)
            
            // 初始化分享管理器（使用单例）
            ShareManager.getInstance().initialize(this, QQ_APP_ID)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "分享管理器初始化失败", e)
            android.widget.Toast.makeText(
                this,
                "分享功能初始化失败: ${e.message}",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * JavaScript and DOM storage are enabled, while pages loaded from file URLs may read neither
     * other files nor other origins.
     */
    private fun configureWebView(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            allowContentAccess = true
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier pending callback is completed with null before being replaced, so
                // that request is not left waiting.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                try {
                    // When createIntent gives null, an ACTION_GET_CONTENT intent is built from the
                    // accept types instead.
                    val intent = fileChooserParams?.createIntent() ?: run {
                        // 如果 createIntent() 返回 null，手动创建 Intent
                        val acceptTypes = fileChooserParams?.acceptTypes ?: arrayOf("image/*")
                        val mimeType = when {
                            acceptTypes.isNotEmpty() -> acceptTypes[0]
                            fileChooserParams?.acceptTypes?.any { it.contains("video") } == true -> "video/*"
                            else -> "image/*"
                        }
                        
                        Intent(Intent.ACTION_GET_CONTENT).apply {
                            type = mimeType
                            addCategory(Intent.CATEGORY_OPENABLE)
                            // 如果是视频类型，添加额外标记
                            if (mimeType.startsWith("video/")) {
                                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/mp4", "video/3gp", "video/mkv", "video/webm", "video/avi", "video/mov", "video/*"))
                            }
                            // With this extra several files can come back in clipData, which
                            // handleFileChooserResult reads first.
                            if (fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            }
                        }
                    }
                    // 使用 launch() 方法，它会自动创建 ActivityResult
                    imagePickerLauncher.launch(intent)
                    // Returning true tells the WebView the app now owns filePathCallback and will
                    // answer it.
                    return true
                } catch (e: Exception) {
                    android.util.Log.e("MainActivity", "启动文件选择器失败", e)
                    // On launch failure the callback is answered with null and cleared; true is
                    // still returned because the callback has been consumed.
                    filePathCallback?.onReceiveValue(null)
                    fileUploadCallback = null
                    return true
                }
            }
        }

        // 注册JavaScript接口
        webView.addJavascriptInterface(ShareInterface(this), "Share")
        webView.addJavascriptInterface(PaymentInterface(this), "Payment")
        webView.addJavascriptInterface(WeChatPayWebInterfaceV2(this, webView), "WeChatPay")
        // The picker launcher given to the bridge is the same one used for the file chooser, so
        // its results are split by fileUploadCallback in onCreate.
        val androidBridge = AndroidBridge(this, webView, qrCodeScannerLauncher, imagePickerLauncher)
        // The static instance is how the launcher callbacks registered in onCreate reach this
        // bridge.
        AndroidBridge.setInstance(androidBridge) // 保存实例供回调使用
        webView.addJavascriptInterface(androidBridge, "AndroidBridge")


        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val uri = url?.let(Uri::parse)
                // Only https URLs on the app host load in the WebView; any other URL, or a null
                // one, is blocked and not opened elsewhere.
                return if (uri?.scheme == "https" && uri.host == "app.example") {
                    false // 允许在WebView中加载
                } else {
                    true // 阻止其他URL
                }
            }

            // Runs for every page load, so the global is set again on each new window.
            override fun onPageFinished(view: WebView, url: String?) {
                // 页面加载完成后注入状态栏高度（导航会重置window）
                injectStatusBarHeight(view)
            }
        }

        // 仅调试构建启用WebView调试
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
    }

    /**
     * 注入状态栏高度到WebView
     */
    private fun injectStatusBarHeight(webView: WebView) {
        // Example: a 63-pixel inset yields "window.__ANDROID_STATUS_BAR_HEIGHT__ = 63;".
        val statusBarHeight = getStatusBarHeight()
        val js = "window.__ANDROID_STATUS_BAR_HEIGHT__ = $statusBarHeight;"
        webView.evaluateJavascript(js, null)
    }

    /**
     * 获取状态栏高度
     */
    private fun getStatusBarHeight(): Int {
        // Insets come from the decor view's root; they are null while it is not attached, which
        // triggers the fallback of 24.
        val rootWindowInsets = ViewCompat.getRootWindowInsets(window.decorView.rootView)
        val insets = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.statusBars())
        // The inset top is in pixels, while the fallback 24 is a fixed number unrelated to screen
        // density.
        return insets?.top ?: 24  // 默认24
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent)

        // 处理支付宝回调 URL
        intent.data?.let { uri ->
            if (uri.scheme == "gameghost" || uri.scheme?.startsWith("alipay") == true) {
                com.obbero.GameGhost.payment.AlipayPayManager.getInstance(this)
                    .handleOpenURL(uri)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 转发结果给QQ SDK
        try {
            // The QQ SDK gets every activity result; a null data is replaced by an empty Intent,
            // and errors from that call are ignored.
            if (data != null) {
                Tencent.onActivityResultData(requestCode, resultCode, data, null)
            } else {
                // 即使 data 为 null，也要转发给 QQ SDK
                val intent = Intent()
                try {
                    Tencent.onActivityResultData(requestCode, resultCode, intent, null)
                } catch (e: Exception) {
                    // 忽略错误，继续处理
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "转发Activity结果失败", e)
        }

        // 处理支付宝回调 URL
        data?.data?.let { uri ->
            if (uri.scheme == "gameghost" || uri.scheme?.startsWith("alipay") == true) {
                com.obbero.GameGhost.payment.AlipayPayManager.getInstance(this)
                    .handleOpenURL(uri)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清理文件选择器回调
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = null
    }

    /**
     * 处理文件选择器结果
     */
    private fun handleFileChooserResult(result: ActivityResult) {
        // A result that arrives with no pending chooser is dropped.
        val callback = fileUploadCallback ?: return
        
        var results: Array<Uri>? = null
        
        // A cancelled or empty result leaves results null, which the WebView treats as no file
        // chosen.
        if (result.resultCode == RESULT_OK && result.data != null) {
            val data = result.data
            
            // 优先使用 clipData（多选）
            val clipData = data?.clipData
            // Example: picking three files gives clipData with 3 items and an array of 3 URIs; a
            // single pick comes through data.data instead.
            if (clipData != null && clipData.itemCount > 0) {
                results = Array(clipData.itemCount) { i ->
                    clipData.getItemAt(i).uri
                }
            } else {
                // 使用单个 data
                val uri = data?.data
                if (uri != null) {
                    results = arrayOf(uri)
                }
            }
        }
        
        callback.onReceiveValue(results)
        // Clearing here lets the next onShowFileChooser start fresh and sends later launcher
        // results to the bridge.
        fileUploadCallback = null
    }
}
