// Stand-in for the pose estimation example of TensorFlow Lite (not served as a package).
package org.tensorflow.lite.examples.poseestimation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.tensorflow.lite.examples.poseestimation.data.Person

object VisualizationUtils {
    /**
     * A copy of the picture with a dot on every keypoint of each person.
     */
    fun drawBodyKeypointsSimple(input: Bitmap, persons: List<Person>, isTrackerEnabled: Boolean): Bitmap {
        val output = input.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(output)
        val paint = Paint().apply { color = Color.RED }
        for (person in persons) {
            for (point in person.keyPoints) {
                canvas.drawCircle(point.coordinate.x, point.coordinate.y, input.width / 80f + 2f, paint)
            }
        }
        return output
    }
}
