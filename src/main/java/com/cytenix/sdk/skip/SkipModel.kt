/*
 * Runs a TensorFlow Lite frame-by-frame classifier on Android bitmaps and carries two hidden
 * states, r and c, from one frame to the next. At construction, tensor indices are found by shape.
 * A 5-D input is the image. The label output is 3-D. State tensors are split into c and r by
 * length. predictRealLabel preprocesses the bitmap, runs the interpreter on image, c and r, and
 * then updateState feeds the outputs back as the next inputs. A label is reported only when it
 * differs from the previous one. reset zeroes both states, and close frees native resources.
 */
package com.cytenix.sdk.skip

import android.content.Context
import android.graphics.Bitmap
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import kotlin.math.exp
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.TransformToGrayscaleOp

/**
 * Every buffer is reused across calls, so frames must go in one at a time and in stream order.
 */
class SkipModel(private val interpreter: Interpreter) {

    /**
     * Holds one buffer per 2-D or 3-D output tensor, keyed by output index and sized by its last
     * dimension. The interpreter writes into these buffers and updateState reads them.
     */
    private var outputs = HashMap<Int, FloatBuffer>()

    private var imageInputIndex = -1
    private var rInputIndex = -1
    private var cInputIndex = -1

    private var labelOutputIndex = -1
    private var rOutputIndex = -1
    private var cOutputIndex = -1

    /**
     * Holds the last reported label. Because it starts as NOTHING, a first NOTHING prediction also
     * returns NOTHING. reset leaves it unchanged.
     */
    private var lastLabel = SkipLabel.NOTHING
    private var inputImageHeight = 0
    private var inputImageWidth = 0

    // rnn hidden state
    private var rStateLen = 0

    // cnn hidden state
    private var cStateLen = 0

    /**
     * Gives the c state layout as seven blocks laid end to end, each shaped frames × h × w ×
     * channels. Only the last block keeps 4 frames. In floats the blocks are 15360, 11520, 8640,
     * 6480, 4860, 1920 and 4 × 128, which sum to 49292. updateState assumes the c tensor uses this
     * layout.
     */
    private val cInputStateShapes =
        arrayOf(
            intArrayOf(1, 160, 96, 1),
            intArrayOf(1, 80, 48, 3),
            intArrayOf(1, 40, 24, 9),
            intArrayOf(1, 20, 12, 27),
            intArrayOf(1, 10, 6, 81),
            intArrayOf(1, 5, 3, 128),
            intArrayOf(4, 1, 1, 128)
        )

    private lateinit var cInputState: FloatBuffer
    private lateinit var rInputState: FloatBuffer

    init {
        // 遍历所有输入
        for (i in 0 until interpreter.inputTensorCount) {
            val input = interpreter.getInputTensor(i)
            val inputShape = input.shape().asList()
            when (inputShape.size) {
                // The image input's height is taken from dimension 2 and its width from dimension
                // 3. processInputImage resizes to these.
                5 -> {
                    // image input
                    inputImageHeight = inputShape[2]
                    inputImageWidth = inputShape[3]
                    imageInputIndex = i
                }
                else -> {
                    // state inputs longer than 2048 are c, the rest r
                    val stateLen = inputShape[1]
                    // Every input that is not 5-D lands here, and its length is read from
                    // dimension 1. More than 2048 floats makes it c; anything else makes it r.
                    if (stateLen > 2048) {
                        // c input
                        cInputIndex = i
                        cStateLen = stateLen
                        inputCStateLen()
                    } else {
                        // r input
                        rInputIndex = i
                        rStateLen = stateLen
                    }
                }
            }
        }

        // 遍历所有输出
        for (i in 0 until interpreter.outputTensorCount) {
            val output = interpreter.getOutputTensor(i)
            val outputShape = output.shape().asList()
            when (outputShape.size) {
                2 -> {
                    // r or c output
                    outputs[i] = FloatBuffer.allocate(outputShape[1])
                    // Outputs are split by the same 2048 threshold as the inputs.
                    if (outputShape[1] > 2048) {
                        cOutputIndex = i
                    } else {
                        rOutputIndex = i
                    }
                }
                3 -> {
                    // label output
                    outputs[i] = FloatBuffer.allocate(outputShape[2])
                    labelOutputIndex = i
                }
            }
        }

        // The states are allocated only after the loop, once both lengths are known. New buffers
        // are zero, so the first frame runs on an all-zero state.
        cInputState = FloatBuffer.allocate(cStateLen)
        rInputState = FloatBuffer.allocate(rStateLen)
    }

    private var flag = 0

    /**
     * Zeroes both states by replacing the buffers, so the next frame starts like the first.
     */
    fun reset() {
        cInputState = FloatBuffer.allocate(cStateLen)
        rInputState = FloatBuffer.allocate(rStateLen)
    }

    private fun inputCStateLen(): Int {
        var len = 0
        for (shape in cInputStateShapes) {
            len += shape[0] * shape[1] * shape[2] * shape[3]
        }
        return len
    }

    private fun outputCStateLen(): Int {
        var len = 0
        for (shape in cInputStateShapes) {
            len += shape[1] * shape[2] * shape[3]
        }
        return len
    }

    /**
     * Resizes bilinearly to the model's height and width, then converts to grayscale, as FLOAT32.
     * A new processor is built on each call.
     */
    fun processInputImage(bitmap: Bitmap): TensorImage {
        val imageProcessor =
            ImageProcessor.Builder()
                .add(ResizeOp(inputImageHeight, inputImageWidth, ResizeOp.ResizeMethod.BILINEAR))
                .add(TransformToGrayscaleOp())
                .build()
        val tensorImage = TensorImage(DataType.FLOAT32)
        tensorImage.load(bitmap)
        return imageProcessor.process(tensorImage)
    }

    /**
     * Turns this run's outputs into the next run's inputs. r is copied whole. The c state shifts
     * its multi-frame blocks back one frame, and then the newest frame of every block is written
     * in: block 0 from the image and the rest from consecutive slices of the c output.
     */
    private fun updateState(
        _imageBuff: FloatBuffer,
        _outputs: HashMap<Int, FloatBuffer>
    ) {
        // update r
        val rOutputBuf = _outputs[rOutputIndex]!!
        // The clear puts position at 0 and limit at capacity, so the put below copies the whole r
        // output. That put overflows if the r output is longer than rStateLen.
        rOutputBuf.clear()

        rInputState.clear()
        rInputState.put(_outputs[rOutputIndex])

        // update c
        val layerCount = cInputStateShapes.size
        val tmp: FloatBuffer = cInputState
        // The copy goes into a fresh zeroed buffer, so reading from the old state never overlaps
        // the writes. Blocks with one frame are filled in by the second loop.
        cInputState = FloatBuffer.allocate(cStateLen)

        var position = 0
        for (layerIndex in 0 until layerCount) {
            val layerSize =
                cInputStateShapes[layerIndex][1] *
                    cInputStateShapes[layerIndex][2] *
                    cInputStateShapes[layerIndex][3]
            val frameCount = cInputStateShapes[layerIndex][0]
            if (frameCount > 1) {
                cInputState.clear()
                cInputState.position(position)
                tmp.clear()
                // Selects frames 1 through frameCount-1 of the old block and writes them as frames
                // 0 through frameCount-2. For the last block, old floats 48908 up to 49292 move to
                // position 48780.
                tmp.position(position + layerSize)
                tmp.limit(position + frameCount * layerSize)
                cInputState.put(tmp)
            }
            position += frameCount * layerSize
        }

        // 最后一帧拼接上new
        val co = _outputs[cOutputIndex]!!
        co.clear()

        position = 0
        var outIdx = 0
        for (layerIndex in 0 until layerCount) {
            val frameCount = cInputStateShapes[layerIndex][0]
            val layerSize =
                cInputStateShapes[layerIndex][1] *
                    cInputStateShapes[layerIndex][2] *
                    cInputStateShapes[layerIndex][3]

            cInputState.clear()
            // Points at the last frame of the block. For a one-frame block this is the block's
            // start.
            cInputState.position(position + layerSize * (frameCount - 1))
            if (layerIndex == 0) {
                _imageBuff.clear()
                cInputState.put(_imageBuff)
            } else {
                // Slices of the c output are taken in order with block sizes 11520, 8640, 6480,
                // 4860, 1920 and 128, so the c output must hold 33548 floats in that order.
                co.position(outIdx)
                outIdx += layerSize
                co.limit(outIdx)
                cInputState.put(co)
            }
            position += frameCount * layerSize
        }

        // Resets the output positions so that the next interpreter run and later reads start at 0.
        for (i in 0 until _outputs.size) {
            _outputs[i]?.clear()
        }

        // Rewinds the state buffers so the interpreter reads them from the start on the next
        // frame.
        co.clear()
        rInputState.clear()
        cInputState.clear()
    }

    // for debug
    private fun testBufferCopy() {
        val bb1: ByteBuffer = ByteBuffer.allocate(10)
        val bb2: ByteBuffer = ByteBuffer.allocate(10)
        for (i in 3 until 9) {
            bb2.put(i, 1.toByte())
        }
        bb2.clear()
        bb2.position(3)
        bb2.limit(6)
        bb1.position(2)
        bb1.put(bb2)
        bb1.clear()
        for (i in 0 until bb1.capacity()) {
            val cur = bb1.get()
            if (i in 2..4) {
                assert(cur == 1.toByte())
            } else {
                assert(cur == 0.toByte())
            }
        }
    }

    private fun checkCState(
        tmp: FloatBuffer,
        cInputState: FloatBuffer,
        _imageBuff: FloatBuffer,
        co: FloatBuffer
    ) {
        // check
        val tmpArr = FloatArray(tmp.capacity())
        val newArr = FloatArray(cInputState.capacity())
        val imgArr = FloatArray(_imageBuff.capacity())
        val coArr = FloatArray(co.capacity())
        tmp.clear()
        cInputState.clear()
        _imageBuff.clear()
        co.clear()

        tmp.get(tmpArr)
        cInputState.get(newArr)
        _imageBuff.get(imgArr)
        co.get(coArr)

        var tmpIdx = 0
        var cIdx = 0
        val layerCount = cInputStateShapes.size
        for (layerIndex in 0 until layerCount) {
            val frameCount = cInputStateShapes[layerIndex][0]
            val layerSize =
                cInputStateShapes[layerIndex][1] *
                    cInputStateShapes[layerIndex][2] *
                    cInputStateShapes[layerIndex][3]
            if (frameCount > 1) {
                for (i in 0 until (frameCount - 1) * layerSize) {
                    assert(newArr[tmpIdx + i] == tmpArr[tmpIdx + layerSize + i])
                }
            }
            if (layerIndex == 0) {
                for (i in 0 until layerSize) {
                    assert(imgArr[i] == newArr[tmpIdx + i])
                }
            } else {
                for (i in 0 until layerSize) {
                    val first = coArr[cIdx + i]
                    val second = newArr[tmpIdx + (frameCount - 1) * layerSize + i]
                    if (first == second) {
                        continue
                    }
                    assert(coArr[cIdx + i] == newArr[tmpIdx + (frameCount - 1) * layerSize + i])
                }
                cIdx += layerSize
            }
            tmpIdx += frameCount * layerSize
        }

        tmp.clear()
        cInputState.clear()
        _imageBuff.clear()
        co.clear()
    }

    private fun floatBuffer2FloatArray(floatBuffer: FloatBuffer?): FloatArray? {
        if (floatBuffer == null) {
            return null
        }
        val floatArray = FloatArray(floatBuffer.capacity())
        floatBuffer.clear()
        floatBuffer.get(floatArray)
        floatBuffer.clear()
        return floatArray
    }

    /**
     * Runs one frame and advances the state. The returned buffer is the shared label output, which
     * the next call overwrites.
     */
    private fun predictOrig(bitmap: Bitmap): FloatBuffer {
        ++flag
        val resultBuff = processInputImage(bitmap)

        val tensorBuffer = resultBuff.buffer.asFloatBuffer()
        // The starting order is overwritten by the discovered indices. All three indices must have
        // been found in init, otherwise the -1 index throws.
        val inputs = arrayOf<Any>(cInputState, rInputState, tensorBuffer).also {
            it[imageInputIndex] = tensorBuffer
            it[cInputIndex] = cInputState
            it[rInputIndex] = rInputState
        }
        outputs[0]?.clear()
        outputs[1]?.clear()
        outputs[2]?.clear()
        interpreter.runForMultipleInputsOutputs(inputs, outputs)
        updateState(tensorBuffer, outputs)

        --flag
        return outputs[labelOutputIndex]!!
    }

    /**
     * Returns the first maximum, so ties go to the lower index. An empty array throws.
     */
    private fun maxIndex(floatArray: FloatArray): Int {
        var maxIdx = 0
        var max = floatArray[0]
        for (i in 1 until floatArray.size) {
            if (floatArray[i] > max) {
                max = floatArray[i]
                maxIdx = i
            }
        }
        return maxIdx
    }

    private fun softmax(predictRt: FloatArray): FloatArray {
        var sum = 0.0f
        for (i in predictRt) {
            sum += exp(i.toDouble()).toFloat()
        }
        val result = FloatArray(predictRt.size)
        for (i in result.indices) {
            result[i] = (exp(predictRt[i]).toDouble() / sum).toFloat()
        }
        return result
    }

    /**
     * Returns a label only when it changes. For scores [0.1, 2.3, 0.5], index 1 gives TRIP; if
     * lastLabel is already TRIP, the result is NOTHING. A NOTHING prediction always returns
     * NOTHING.
     */
    fun predictRealLabel(bitmap: Bitmap): SkipLabel {
        val labelOutput = predictOrig(bitmap)
        labelOutput.clear()
        val predictRaw = FloatArray(labelOutput.capacity())
        labelOutput.get(predictRaw)

        val label = SkipLabel.values()[maxIndex(predictRaw)]
        return if (label != lastLabel) {
            lastLabel = label
            label
        } else {
            SkipLabel.NOTHING
        }
    }

    /**
     * Set only by create when DeviceType.GPU is chosen, so that close can free it.
     */
    private var gpuDelegate: GpuDelegate? = null

    /**
     * Frees the interpreter and the GPU delegate; the model takes no frames after this.
     */
    fun close() {
        interpreter.close()
        gpuDelegate?.close()
    }

    companion object {
        /**
         * Memory-maps the model file from the app's assets, which can throw IOException. The key
         * is passed on to the Interpreter constructor unchanged.
         */
        @Throws(IOException::class)
        fun create(context: Context, key: String, device: DeviceType): SkipModel {
            var gpuDelegate: GpuDelegate? = null
            val model = SkipModel(
                Interpreter(
                    FileUtil.loadMappedFile(
                        context,
                        StringBuilder().append('s').append("m").append(".bi").append("n").toString()
                    ),
                    key,
                    Interpreter.Options().apply {
                        setNumThreads(4)
                        when (device) {
                            // The delegate is captured here because the constructor takes only the
                            // interpreter, and close needs the delegate.
                            DeviceType.GPU -> addDelegate(GpuDelegate().also { gpuDelegate = it })
                            DeviceType.NNAPI -> setUseNNAPI(true)
                            DeviceType.CPU -> {}
                        }
                    }
                )
            )
            // The delegate is attached after construction; until this line, close would skip it.
            model.gpuDelegate = gpuDelegate
            return model
        }
    }
}
