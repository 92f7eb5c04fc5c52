/*
 * Stand-in for CameraX core (androidx.camera.core), whose AARs can't be linked here: a camera is a
 * device. Only the members that QRCodeScannerActivity calls. The camera "sees" the picture file
 * named by the system property camera.image: once an ImageAnalysis with an analyzer is bound, each
 * frame is an android.media.Image holding that picture's luminance, and the next frame follows when
 * the last one is closed, until the use case is unbound or its analyzer cleared. With no picture
 * set the camera sees nothing and hands no frames. Preview shows nothing.
 */
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO

@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase {
    /** Set while the use case is bound to a camera. */
    @Volatile
    internal var bound = false

    internal open fun onBind() {}
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /** The stand-in renders no preview, so the surface is never asked for. */
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun build(): Preview = Preview()
    }
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy internal constructor(
    val image: Image?,
    val imageInfo: ImageInfo,
    private val onClose: () -> Unit
) : AutoCloseable {
    private var closed = false

    override fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        image?.close()
        onClose()
    }
}

class ImageAnalysis private constructor() : UseCase() {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        synchronized(this) {
            this.executor = executor
            this.analyzer = analyzer
        }
        nextFrame()
    }

    fun clearAnalyzer() {
        synchronized(this) {
            executor = null
            analyzer = null
        }
    }

    override fun onBind() = nextFrame()

    /**
     * Hands the analyzer one frame, captured on its executor; the next one follows when that frame
     * is closed.
     */
    private fun nextFrame() {
        val (executor, analyzer) = synchronized(this) { (executor ?: return) to (analyzer ?: return) }
        if (!bound) return
        executor.execute {
            val image = PictureCamera.capture() ?: return@execute
            analyzer.analyze(ImageProxy(image, ImageInfo(0)) { nextFrame() })
        }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

/** The camera's sensor: the luminance of the picture file named by the system property camera.image. */
internal object PictureCamera {
    fun capture(): Image? {
        val path = System.getProperty("camera.image") ?: return null
        val picture = ImageIO.read(File(path)) ?: return null
        val width = picture.width
        val height = picture.height
        val luminance = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val rgb = picture.getRGB(x, y)
                val r = rgb shr 16 and 0xFF
                val g = rgb shr 8 and 0xFF
                val b = rgb and 0xFF
                luminance[y * width + x] = ((r * 299 + g * 587 + b * 114) / 1000).toByte()
            }
        }
        return LuminanceImage(width, height, luminance)
    }

    private class LuminanceImage(
        private val width: Int,
        private val height: Int,
        luminance: ByteArray
    ) : Image() {
        private val planes = arrayOf<Plane>(object : Plane() {
            private val buffer = ByteBuffer.wrap(luminance)
            override fun getRowStride() = width
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = buffer
        })
        private val timestamp = System.nanoTime()

        override fun getFormat() = ImageFormat.Y8
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = planes
        override fun close() {}
    }
}
