// Stand-in for the pose estimation example of TensorFlow Lite (not served as a package).
package org.tensorflow.lite.examples.poseestimation.data

import android.graphics.PointF

enum class Device {
    CPU, NNAPI, GPU
}

/**
 * The 17 keypoints, in the order the pose models report them.
 */
enum class BodyPart {
    NOSE, LEFT_EYE, RIGHT_EYE, LEFT_EAR, RIGHT_EAR, LEFT_SHOULDER, RIGHT_SHOULDER, LEFT_ELBOW,
    RIGHT_ELBOW, LEFT_WRIST, RIGHT_WRIST, LEFT_HIP, RIGHT_HIP, LEFT_KNEE, RIGHT_KNEE, LEFT_ANKLE,
    RIGHT_ANKLE
}

data class KeyPoint(val bodyPart: BodyPart, val coordinate: PointF, val score: Float)

data class Person(val keyPoints: List<KeyPoint>, val score: Float)
