// Stand-in for the part of CameraX (androidx.camera.core) that CameraEx and LiveSkipCase call.
// The frames come from the camera device stand-in in ProcessCameraProvider.
package androidx.camera.core

import java.nio.ByteBuffer
import java.util.concurrent.Executor

object AspectRatio {
    const val RATIO_4_3 = 0
}

abstract class UseCase

/**
 * Which lens to use. Both lenses play the same frames, so the selector carries nothing more.
 */
class CameraSelector private constructor() {
    class Builder {
        fun requireLensFacing(lensFacing: Int): Builder = this
        fun build(): CameraSelector = CameraSelector()
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

/**
 * One camera frame; the camera sends no further frame until it is closed.
 */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo

    interface PlaneProxy {
        val buffer: ByteBuffer
    }

    override fun close()
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /**
     * Hands the frame to the analyzer on its executor; without an analyzer the frame is closed.
     */
    internal fun analyze(image: ImageProxy) {
        val analyzer = analyzer
        val executor = executor
        if (analyzer == null || executor == null) image.close() else executor.execute { analyzer.analyze(image) }
    }

    class Builder {
        fun setTargetAspectRatio(aspectRatio: Int): Builder = this
        fun setTargetRotation(rotation: Int): Builder = this
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun setOutputImageFormat(outputImageFormat: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}
