/*
 * Plays 16 kHz mono 16-bit PCM on a background PlayThread. writeAudio adds chunks to a concurrent
 * queue and wakes the thread. The thread takes one chunk at a time, writes it to a streaming
 * AudioTrack, and reports start and finish for each chunk. When the queue is empty it waits up to
 * one second between checks. startPlay must run before writeAudio, or chunks are logged and
 * dropped; stopPlay and cleanPlay both only empty the queue and halt the track.
 */
package com.fenrorex.mirai.synthesis

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import com.fenrorex.logger.Logger
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayer
import com.fenrorex.universal.player.IPlayerCallback

import java.util.concurrent.ConcurrentLinkedQueue

class PCMPlayer : IPlayer {

    /**
     * pcm 格式，影响audioTrack.write 方法的数据量
     */
    val PLAYER_PCM_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    val PLAYER_PCM_CHANNEL = AudioFormat.CHANNEL_OUT_MONO
    /**
     * Incoming data must already match this rate, channel layout and encoding, because it is
     * written without conversion.
     */
    val PLAYER_PCM_SAMPLE_RATE = 16000
    private var playThread: PlayThread? = null
    private var callback: IPlayerCallback? = null

    /**
     * Restarting releases the old thread, so any audio still queued there is discarded.
     */
    override fun startPlay() {
        playThread?.release()
        playThread = PlayThread()
        playThread?.start()
    }

    override fun writeAudio(data: AudioData) {
        if(playThread != null) {
            playThread?.putAudio(data)
        }else{
            Logger.w("pcm play, write audio failure, player no init.")
        }
    }

    override fun stopPlay() {
        playThread?.clean()
    }

    override fun cleanPlay() {
        playThread?.clean()
    }

    override fun destroy() {
        playThread?.release()
        playThread = null
    }

    override fun callback(callback: IPlayerCallback) {
        this.callback = callback
    }

    /**
     * The consumer thread; isRunning is volatile because release sets it from the caller's thread
     * while run reads it.
     */
    private inner class PlayThread: Thread() {

        @Volatile
        private var isRunning = true
        /**
         * Used only for wait and notify wake-ups; the queue needs no lock of its own.
         */
        private val lock = Object()
        private val audioQueue = ConcurrentLinkedQueue<AudioData>()

        private var audioTrack: AudioTrack? = null

        override fun run() {
            super.run()

            initAudioTrack()

            while (isRunning) {
                val data = getAudio()
                data?.let {
                    // Empty chunks are skipped without any callback.
                    if (data.audio.size in 1..Int.MAX_VALUE) {
                        //在调用AudioTrack play之前”,必须初始化AudioTrack
                        val playState = audioTrack?.state
                        // state reports initialization, not playback, so for an initialized track
                        // this is true for every chunk. Because of this, play() runs again after
                        // clean() stopped it, and onPlayerStarted fires once per chunk.
                        if (playState == AudioTrack.STATE_NO_STATIC_DATA || playState == AudioTrack.STATE_INITIALIZED) {
                            audioTrack?.play()
                            callback?.onPlayerStarted(data.session)
                        }
                        // In MODE_STREAM the write blocks until the bytes are buffered, so
                        // onPlayerFinished can fire before the sound has fully played out.
                        audioTrack?.write(data.audio, 0, data.audio.size)
                        callback?.onPlayerFinished(data.session)
                    }
                }?: run {
                    // Reached when getAudio returned null even after its own wait, which adds up
                    // to one more second of idle waiting.
                    delayWait()
                }
            }
            // A release that came before initAudioTrack found no track to release.
            audioTrack?.release()
        }

        /**
         * Uses the platform minimum buffer size for these settings and plays on STREAM_MUSIC.
         */
        private fun initAudioTrack() {
            // get the buffer size to use with this audio record
            val bufferSize =
                    AudioTrack.getMinBufferSize(
                            PLAYER_PCM_SAMPLE_RATE, PLAYER_PCM_CHANNEL,
                            PLAYER_PCM_FORMAT
                    )
            // instantiate the AudioTrack object
            audioTrack = AudioTrack(
                    AudioManager.STREAM_MUSIC, PLAYER_PCM_SAMPLE_RATE, PLAYER_PCM_CHANNEL,
                    PLAYER_PCM_FORMAT, bufferSize,
                    AudioTrack.MODE_STREAM
            )

            // start playing the audio data
            when(audioTrack?.state) {
                AudioTrack.STATE_INITIALIZED -> {
                    audioTrack?.play()
                }
            }
        }

        /**
         * The timeout bounds each wait, so the loop rechecks isRunning even when no notify comes;
         * an interrupt is printed and the loop carries on.
         */
        private fun delayWait(){
            synchronized(lock) {
                try {
                    lock.wait(1000)
                } catch (e : InterruptedException) {
                    e.printStackTrace()
                }
            }
        }

        private fun getAudio(): AudioData?{
            var data: AudioData? = null
            // If the queue is non-empty it is polled at once; otherwise the thread waits for a
            // notify or one second and polls once more, which may still give null.
            if(audioQueue.size in 1..Int.MAX_VALUE) {
                data = audioQueue.poll()
            } else {
                delayWait()
                data = audioQueue.poll()
            }

            return data
        }

        /**
         * put the raw audio data into audio queue
         */
        fun putAudio(audio: AudioData) {
            // After release, new chunks are ignored.
            if(isRunning) {
                audioQueue.add(audio)
                // notify must be called while holding the lock's monitor, hence the synchronized
                // block.
                synchronized(lock) { lock.notify() }
            }
        }

        /**
         * clean the audio queue, and stop the playing track.
         */
        fun clean() {
            try {
                audioQueue.clear()
                // Only a playing track is stopped; the next chunk restarts it through the state
                // check in run.
                if (audioTrack != null && audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack?.stop()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * release the player, and set it null.
         */
        fun release() {
            // Cleared first so that putAudio rejects new audio and the loop exits once the notify
            // wakes it.
            isRunning = false
            try {
                clean()
                synchronized(lock) { lock.notify() }
                audioTrack?.release()
                audioTrack = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
