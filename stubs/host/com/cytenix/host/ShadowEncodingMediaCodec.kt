// Stand-in for the video encoder's input surface, which Robolectric leaves empty
// (createInputSurface() returns null): frames drawn on the surface go out as samples (the frame as
// JPEG) through the codec's callback, and signalEndOfInputStream sends the end-of-stream sample,
// as a device's encoder does. Registered in
// src/test/resources/robolectric.properties.
package com.cytenix.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class ShadowEncodingMediaCodec : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec
    private var callback: MediaCodec.Callback? = null
    private val samples = HashMap<Int, ByteBuffer>()
    private var sampleCount = 0

    @Implementation
    override fun native_setCallback(callback: MediaCodec.Callback?) {
        this.callback = callback
        super.native_setCallback(callback)
    }

    @Implementation
    fun createInputSurface(): Surface {
        val input = codec.inputFormat
        return InputSurface(input.getInteger(MediaFormat.KEY_WIDTH), input.getInteger(MediaFormat.KEY_HEIGHT))
    }

    @Implementation
    fun signalEndOfInputStream() {
        emit(ByteArray(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    @Implementation
    override fun getBuffer(input: Boolean, index: Int): ByteBuffer? =
        if (input) super.getBuffer(input, index) else synchronized(samples) { samples[index] }

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        synchronized(samples) { samples.remove(index) }
    }

    /**
     * Robolectric's codec has already posted the output-format change to the callback's looper
     * (the main one), so the samples follow it there, in order.
     */
    private fun emit(sample: ByteArray, flags: Int) {
        val callback = callback ?: return
        val info = MediaCodec.BufferInfo()
        val index = synchronized(samples) {
            info.set(0, sample.size, sampleCount * FRAME_MICROS, flags)
            samples[sampleCount] = ByteBuffer.wrap(sample)
            sampleCount++
        }
        Handler(Looper.getMainLooper()).post { callback.onOutputBufferAvailable(codec, index, info) }
    }

    private inner class InputSurface(width: Int, height: Int) : Surface() {
        private val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        override fun lockCanvas(inOutDirty: Rect?): Canvas = Canvas(bitmap)

        override fun unlockCanvasAndPost(canvas: Canvas) {
            val jpeg = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg)
            emit(jpeg.toByteArray(), 0)
        }
    }

    companion object {
        private const val FRAME_MICROS = 1_000_000L / 30
    }
}
