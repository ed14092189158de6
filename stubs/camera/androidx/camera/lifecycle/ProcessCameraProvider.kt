// Stand-in for CameraX's ProcessCameraProvider, for this host where no camera exists: binding
// starts a thread that hands the frame files (see CameraFrames) in turn to the bound preview and
// analyzers, one frame at a time, until unbindAll or until no frame file is named.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraFrames
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    @Volatile private var running: Thread? = null

    /**
     * The owner and selector are ignored and frames start at once, unlike CameraX, which follows
     * the owner's lifecycle, opens the chosen camera and returns a Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?) {
        val previews = useCases.filterIsInstance<Preview>()
        val analyses = useCases.filterIsInstance<ImageAnalysis>()
        val thread = Thread {
            var i = 0
            while (running === Thread.currentThread()) {
                val files = CameraFrames.files().filter { it.isFile }
                if (files.isEmpty()) break
                val file = files[i++ % files.size]
                previews.forEach { p -> p.surfaceProvider?.let { sp -> CameraFrames.frame(file).use { sp.onFrame(it.toBitmap()) } } }
                for (analysis in analyses) {
                    val (executor, analyzer) = analysis.analyzer ?: continue
                    val closed = CountDownLatch(1)
                    executor.execute { analyzer.analyze(CameraFrames.frame(file) { closed.countDown() }) }
                    closed.await(5, TimeUnit.SECONDS)
                }
                Thread.sleep(FRAME_MS)
            }
        }
        thread.isDaemon = true
        running = thread
        thread.start()
    }

    fun unbindAll() {
        running = null
    }

    companion object {
        private const val FRAME_MS = 30L

        /**
         * The future is already done and addListener runs at once, unlike CameraX, which completes
         * it once camera initialization ends.
         */
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val provider = ProcessCameraProvider()
            return object : ListenableFuture<ProcessCameraProvider> {
                override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
                override fun cancel(mayInterruptIfRunning: Boolean) = false
                override fun isCancelled() = false
                override fun isDone() = true
                override fun get() = provider
                override fun get(timeout: Long, unit: TimeUnit) = provider
            }
        }
    }
}
