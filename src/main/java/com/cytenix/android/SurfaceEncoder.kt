/*
 * Encodes bitmaps into an H.264 video in an MP4 file on a background thread started by the
 * constructor. input hands frames to a one-slot queue guarded by bitmapLock, and encodeSemaphore
 * wakes the thread, which draws each frame onto the codec's input surface; the codec's
 * asynchronous callback passes encoded buffers to the muxer. stop queues a null marker that ends
 * the loop and signals end of stream, after which the callback releases codec, muxer and surface.
 */
package com.cytenix.android

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.view.Surface
import java.util.concurrent.Semaphore
import kotlin.collections.removeFirstOrNull
import kotlin.concurrent.thread

class SurfaceEncoder (outputFilePath: String, width: Int, height: Int, frameRate: Int){
    /**
     * Counts wake-ups for the encoding thread; input releases a permit only when the queue was
     * empty, and stop always releases one.
     */
    private val encodeSemaphore = Semaphore(0)
    private lateinit var mediaMuxer: MediaMuxer
    private lateinit var mediaFormat: MediaFormat
    private lateinit var mediaCodec: MediaCodec
    /**
     * Holds at most one pending entry: a frame, or null meaning stop.
     */
    private val bitmapList = mutableListOf<Bitmap?>()
    private lateinit var inputSurface: Surface
    private val bitmapLock = Any()
    init {
        // Codec and muxer are created on this thread, while input and stop touch only the list and
        // semaphore, so frames queued before setup finishes wait for the loop.
        thread {
            mediaMuxer = MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            mediaFormat =
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            mediaFormat.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1000000)
            mediaFormat.setInteger(
                MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
            )
            // One key frame every 5 seconds at frameRate frames per second.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5)
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            // Setting the callback before configure puts the codec in asynchronous mode; input
            // buffers stay unused because frames arrive through the surface.
            mediaCodec.setCallback(object : MediaCodec.Callback() {
                var videoTrack = 0
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) {
                    val outputBuffer = codec.getOutputBuffer(index)!!
                    mediaMuxer.writeSampleData(videoTrack, outputBuffer, info)
                    codec.releaseOutputBuffer(index, false)
                    // This buffer follows signalEndOfInputStream, so everything is released only
                    // after the last frame is written.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        mediaCodec.release()
                        mediaMuxer.release()
                        inputSurface.release()
                    }
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    e.printStackTrace()
                }

                // The track is added and the muxer started here, before the first writeSampleData
                // call.
                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    videoTrack = mediaMuxer.addTrack(format)
                    mediaMuxer.start()
                }
            })
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            inputSurface = mediaCodec.createInputSurface()
            mediaCodec.start()
            // 队列中取到null表示停止编码
            while (true) {
                encodeSemaphore.acquire()
                ((get() ?: break).let {
                    // The bitmap is drawn at the top-left corner without scaling.
                    val canvas = inputSurface.lockCanvas(null)
                    canvas.drawBitmap(it, 0f, 0f, null)
                    inputSurface.unlockCanvasAndPost(canvas)
                })
            }
            mediaCodec.signalEndOfInputStream()
        }
    }

    fun stop() {
        synchronized(bitmapLock) {
            if (bitmapList.size > 0)
                bitmapList.clear()
            bitmapList.add(null)
        }
        encodeSemaphore.release()
    }

    private fun get(): Bitmap? {
        synchronized(bitmapLock) {
            return bitmapList.removeFirstOrNull()
        }
    }

    /**
     * The queue holds at most one frame: a newer bitmap replaces an unencoded one, and only an
     * empty queue gets a new permit. A pending stop marker is kept, so the frame is dropped.
     */
    fun input(bitmap: Bitmap) {
        // Example: input(A) on an empty queue adds A and releases one permit; input(B) before A is
        // drawn replaces it and releases none, so the thread wakes once and draws B.
        var drop = true
        synchronized(bitmapLock) {
            // 队列中已有待编码的帧时直接替换，不再增加信号量
            if (bitmapList.size > 0) {
                if (bitmapList[0] == null) return
                drop = false
                bitmapList.clear()
            }
            bitmapList.add(bitmap)
        }
        if (drop)
            encodeSemaphore.release()
    }
}
