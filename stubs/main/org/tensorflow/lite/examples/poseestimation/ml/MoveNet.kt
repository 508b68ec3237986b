// Stand-in for the pose estimation example of TensorFlow Lite (not served as a package).
// No network runs here: MoveNet finds the figure (pixels clearly darker than the frame) and places
// the keypoints at fixed fractions of its bounding box, the person's left on the image's right.
package org.tensorflow.lite.examples.poseestimation.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import org.tensorflow.lite.examples.poseestimation.data.BodyPart
import org.tensorflow.lite.examples.poseestimation.data.Device
import org.tensorflow.lite.examples.poseestimation.data.KeyPoint
import org.tensorflow.lite.examples.poseestimation.data.Person

enum class ModelType {
    Lightning, Thunder
}

interface PoseDetector {
    fun estimatePoses(bitmap: Bitmap): List<Person>
}

class MoveNet private constructor() : PoseDetector {
    /**
     * One person when a figure is found, none otherwise. A keypoint scores 1 on the figure and 0
     * off it; the person's score is their mean.
     */
    override fun estimatePoses(bitmap: Bitmap): List<Person> {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val luma = FloatArray(pixels.size) { .299f * Color.red(pixels[it]) + .587f * Color.green(pixels[it]) + .114f * Color.blue(pixels[it]) }
        val dark = luma.average().toFloat() * DARK_SHARE
        var left = width
        var right = -1
        var top = height
        var bottom = -1
        var count = 0
        for (i in luma.indices) {
            if (luma[i] < dark) {
                val x = i % width
                val y = i / width
                left = minOf(left, x)
                right = maxOf(right, x)
                top = minOf(top, y)
                bottom = maxOf(bottom, y)
                count++
            }
        }
        if (count < pixels.size * MIN_FIGURE_SHARE) return emptyList()
        val keyPoints = BodyPart.values().map { part ->
            val x = left + (right - left) * FRACTIONS[part.ordinal * 2]
            val y = top + (bottom - top) * FRACTIONS[part.ordinal * 2 + 1]
            val onFigure = luma[y.toInt() * width + x.toInt()] < dark
            KeyPoint(part, PointF(x, y), if (onFigure) 1f else 0f)
        }
        return listOf(Person(keyPoints, keyPoints.map { it.score }.average().toFloat()))
    }

    companion object {
        private const val DARK_SHARE = .5f
        private const val MIN_FIGURE_SHARE = .005f

        /**
         * x, y of each BodyPart within the figure's box, facing the camera.
         */
        private val FRACTIONS = floatArrayOf(
            .5f, .06f, .55f, .04f, .45f, .04f, .6f, .05f, .4f, .05f,
            .7f, .2f, .3f, .2f, .8f, .35f, .2f, .35f, .85f, .48f, .15f, .48f,
            .62f, .52f, .38f, .52f, .62f, .75f, .38f, .75f, .62f, .97f, .38f, .97f
        )

        fun create(context: Context, device: Device, modelType: ModelType): MoveNet = MoveNet()
    }
}
