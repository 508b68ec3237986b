// Stand-in for TensorFlow Lite's GPU delegate (the tensorflow-lite-gpu AAR, native, not served
// here): the Interpreter stand-in runs the same way with or without it.
package org.tensorflow.lite.gpu

import org.tensorflow.lite.Delegate

class GpuDelegate : Delegate {
    override fun getNativeHandle(): Long = 0
}
