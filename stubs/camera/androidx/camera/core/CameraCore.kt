// Stand-in for CameraX's core classes (androidx.camera.core), for this host where no camera exists:
// only the members the app calls. Frames come from the image files named by the system property
// boop.camera.frames (paths joined by the path separator), decoded into real pixels.
package androidx.camera.core

import android.graphics.Bitmap
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}

abstract class UseCase

interface ImageProxy : AutoCloseable {
    val planes: Array<PlaneProxy>
    fun toBitmap(): Bitmap

    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}

/** The camera stand-in's frames: the image files named by boop.camera.frames. */
object CameraFrames {
    fun files(): List<File> = System.getProperty("boop.camera.frames").orEmpty()
        .split(File.pathSeparator).filter { it.isNotBlank() }.map(::File)

    fun frame(file: File, onClose: () -> Unit = {}): ImageProxy {
        val img = ImageIO.read(file)
        val pixels = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        val bytes = file.readBytes()
        return object : ImageProxy {
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
            })
            override fun toBitmap(): Bitmap = Bitmap.createBitmap(pixels, img.width, img.height, Bitmap.Config.ARGB_8888)
            override fun close() = onClose()
        }
    }
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    /** Hands the JPEG bytes of the first frame file to the callback. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        executor.execute {
            val file = CameraFrames.files().firstOrNull()
            if (file == null || !file.isFile) {
                callback.onError(ImageCaptureException("câmera sem imagem"))
            } else {
                callback.onCaptureSuccess(CameraFrames.frame(file))
            }
        }
    }

    class Builder {
        /**
         * Both setters return the builder and ignore their argument, unlike CameraX, where they
         * set the capture mode and JPEG quality of the built ImageCapture.
         */
        fun setCaptureMode(mode: Int) = this
        fun setJpegQuality(quality: Int) = this
        fun build() = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile internal var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
