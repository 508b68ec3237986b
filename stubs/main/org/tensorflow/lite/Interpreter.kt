// Stand-in for TensorFlow Lite's Interpreter (the tensorflow-lite AAR, whose native engine is not
// served here) running the skip model. It reports the tensors SkipModel expects and works out the
// label from the image input: JUMP while the figure's lowest dark row is clearly above the ground
// line kept in the r state, TRIP when no figure is found, else NOTHING. The key is not checked and
// the model file is not read. After close() it runs no more.
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.FloatBuffer

class Interpreter(model: ByteBuffer, key: String, options: Options) {
    class Options : InterpreterApi.Options()

    class Tensor(private val shape: IntArray) {
        fun shape(): IntArray = shape
    }

    private var closed = false

    fun close() {
        closed = true
    }

    private val inputShapes = arrayOf(intArrayOf(1, 1, HEIGHT, WIDTH, 1), intArrayOf(1, C_STATE), intArrayOf(1, R_STATE))
    private val outputShapes = arrayOf(intArrayOf(1, R_STATE), intArrayOf(1, C_OUTPUT), intArrayOf(1, 1, LABELS))

    val inputTensorCount: Int
        get() = inputShapes.size
    val outputTensorCount: Int
        get() = outputShapes.size

    fun getInputTensor(index: Int) = Tensor(inputShapes[index])

    fun getOutputTensor(index: Int) = Tensor(outputShapes[index])

    /**
     * Inputs: 0 the grayscale image (HEIGHT x WIDTH, 0..255), 1 the c state, 2 the r state whose
     * first float is the ground line. Outputs: 0 the new r state, 1 the c output (left at zero),
     * 2 the label scores in SkipLabel order (JUMP, TRIP, NOTHING).
     */
    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        check(!closed) { "The interpreter has already been closed." }
        val image = inputs[0] as FloatBuffer
        val ground = (inputs[2] as FloatBuffer).get(0)
        val lowest = lowestFigureRow(image)
        val newGround = if (lowest < 0) ground else maxOf(ground, lowest.toFloat())
        val label = when {
            lowest < 0 -> TRIP
            lowest < newGround - HEIGHT * JUMP_RISE -> JUMP
            else -> NOTHING
        }
        (outputs[0] as FloatBuffer).put(0, newGround)
        val scores = outputs[2] as FloatBuffer
        for (i in 0 until LABELS) scores.put(i, if (i == label) 1f else 0f)
    }

    /**
     * The lowest row holding pixels clearly darker than the frame, or -1 when too few are dark to
     * make a figure.
     */
    private fun lowestFigureRow(image: FloatBuffer): Int {
        val size = HEIGHT * WIDTH
        var sum = 0f
        for (i in 0 until size) sum += image.get(i)
        val dark = sum / size * DARK_SHARE
        var count = 0
        var lowest = -1
        for (i in 0 until size) {
            if (image.get(i) < dark) {
                count++
                lowest = i / WIDTH
            }
        }
        return if (count < size * MIN_FIGURE_SHARE) -1 else lowest
    }

    companion object {
        private const val HEIGHT = 160
        private const val WIDTH = 96
        private const val C_STATE = 49292
        private const val C_OUTPUT = 33548
        private const val R_STATE = 16
        private const val LABELS = 3
        private const val JUMP = 0
        private const val TRIP = 1
        private const val NOTHING = 2
        private const val DARK_SHARE = .5f
        private const val MIN_FIGURE_SHARE = .005f
        private const val JUMP_RISE = .03f
    }
}
