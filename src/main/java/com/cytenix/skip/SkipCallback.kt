/*
 * Callback that an implementer receives when the camera should be switched.
 */
package com.cytenix.skip

interface SkipCallback {
    fun switchCamera()
}
