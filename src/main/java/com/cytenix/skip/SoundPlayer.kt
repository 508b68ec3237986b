/*
 * Loads a fixed set of voice and effect clips into one SoundPool when it is built, and plays them
 * on request. The countdown and time-out methods map a number to a clip. Callers play the public
 * idSkip and idTrip clips through play(). release() frees the pool.
 */
package com.cytenix.skip

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

@Suppress("unused")
class SoundPlayer(private val context: Context) {
    private val sp: SoundPool
    private val idOne: Int
    private val idTwo: Int
    private val idThree: Int
    private val idGo: Int
    private val idJieshu: Int
    val idSkip: Int
    val idTrip: Int

    init {
        val attr = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        sp = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(attr)
            .build()
        // SoundPool loads asynchronously. The id comes back at once, but a play issued before
        // loading finishes may stay silent. The pool keeps its own copy of each descriptor.
        idOne = context.assets.openFd("audio/" + context.getString(R.string.wav_1)).use { sp.load(it, 1) }
        idTwo = context.assets.openFd("audio/" + context.getString(R.string.wav_2)).use { sp.load(it, 1) }
        idThree = context.assets.openFd("audio/" + context.getString(R.string.wav_3)).use { sp.load(it, 1) }
        idGo = context.assets.openFd("audio/" + context.getString(R.string.wav_go)).use { sp.load(it, 1) }
        idJieshu = context.assets.openFd("audio/" + context.getString(R.string.wav_jieshu)).use { sp.load(it, 1) }
        idSkip = context.assets.openFd("audio/s.wav").use { sp.load(it, 1) }
        idTrip = context.assets.openFd("audio/t.wav").use { sp.load(it, 1) }
    }

    /**
     * Clamps count into 0..3 and picks a clip. 0 plays the go clip, and 1 to 3 play the matching
     * number. For example, 7 becomes 3 and -2 becomes 0.
     */
    fun playCountDown(count: Int) {
        val ids = intArrayOf(idGo, idOne, idTwo, idThree)
        val index = if(count < 4) {
            if(count >= 0) count else 0
        } else 3
        sp.play(ids[index], 1f, 1f, 0, 0, 1f)
    }

    /**
     * Uses the same clamping as playCountDown, but index 0 plays the idJieshu clip instead of the
     * go clip.
     */
    fun playTimeOut(count: Int) {
        val ids = intArrayOf(idJieshu, idOne, idTwo, idThree)
        val index = if(count < 4) {
            if(count >= 0) count else 0
        } else 3
        sp.play(ids[index], 1f, 1f, 0, 0, 1f)
    }

    /**
     * Each clip plays once at full volume on both channels, at normal rate and lowest priority.
     */
    fun play(id: Int) {
        sp.play(id, 1f, 1f, 0, 0, 1f)
    }

    /**
     * Frees the native pool; any play call after this has no loaded sounds.
     */
    fun release() {
        sp.release()
    }
}
