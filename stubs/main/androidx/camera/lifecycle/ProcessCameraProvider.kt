// Stand-in for CameraX's ProcessCameraProvider and for the camera device behind it. It plays the
// image files of the folder camera/ under getExternalFilesDir(null) in name order, looping, at
// about 30 frames a second. Each upright picture is turned into a landscape sensor buffer (RGBA
// bytes, rotationDegrees 90) and handed to the bound ImageAnalysis; the next frame waits until the
// last one is closed. Both lenses exist while the folder holds frames. unbindAll stops the play.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor(private val context: Context) {
    private var player: Thread? = null

    fun hasCamera(cameraSelector: CameraSelector): Boolean = frameFiles().isNotEmpty()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        useCases.filterIsInstance<ImageAnalysis>().forEach { play(it) }
    }

    fun unbindAll() {
        player?.interrupt()
        player = null
    }

    private fun frameFiles(): List<File> =
        File(context.getExternalFilesDir(null), "camera").listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()

    private fun play(analysis: ImageAnalysis) {
        val frames = frameFiles().mapNotNull { BitmapFactory.decodeFile(it.path) }.map { SensorFrame(it) }
        if (frames.isEmpty()) return
        player = thread(isDaemon = true, name = "camera") {
            try {
                var index = 0
                while (!Thread.currentThread().isInterrupted) {
                    val image = SensorImage(frames[index++ % frames.size])
                    analysis.analyze(image)
                    image.closed.acquire()
                    Thread.sleep(FRAME_MILLIS)
                }
            } catch (e: InterruptedException) {
            } catch (e: RejectedExecutionException) {
                // the analyzer's executor was shut down
            }
        }
    }

    /**
     * An upright picture as the sensor sees it: turned a quarter to the left, so that turning it
     * rotationDegrees (90) clockwise stands it up again.
     */
    private class SensorFrame(upright: Bitmap) {
        val width = upright.height
        val height = upright.width
        val rgba = ByteArray(width * height * 4)

        init {
            val landscape = Bitmap.createBitmap(upright, 0, 0, upright.width, upright.height, Matrix().apply { postRotate(-90f) }, false)
            val pixels = IntArray(width * height)
            landscape.getPixels(pixels, 0, width, 0, 0, width, height)
            for (i in pixels.indices) {
                val p = pixels[i]
                rgba[i * 4] = (p shr 16).toByte()
                rgba[i * 4 + 1] = (p shr 8).toByte()
                rgba[i * 4 + 2] = p.toByte()
                rgba[i * 4 + 3] = (p ushr 24).toByte()
            }
        }
    }

    private class SensorImage(frame: SensorFrame) : ImageProxy {
        val closed = Semaphore(0)
        override val width = frame.width
        override val height = frame.height
        override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.wrap(frame.rgba)
        })
        override val imageInfo = object : ImageInfo {
            override val rotationDegrees = 90
        }

        override fun close() {
            closed.release()
        }
    }

    companion object {
        private const val FRAME_MILLIS = 33L

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(ProcessCameraProvider(context))
    }
}
