/*
 * Adapts the IRecognition interface to a per-session ShortRecognize, which is driven entirely
 * through writeShortAudio. State 1 builds and starts a fresh ShortRecognize, state 2 feeds it
 * audio, and state 3 stops it. The engine's events come back through asrCallback and are relayed
 * to whatever IRecognitionCallback was registered. A language must be stored, through
 * languageSwitcher or startRecognition, before the first start state arrives.
 */
package com.fenrorex.mirai.recognize

import android.content.Context

import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult

class MiraiRecognize(private val context: Context) : IRecognition {

    /**
     * Null until the first start state, so audio and stop states before that are ignored; it is
     * replaced on every start state.
     */
    private var shortRecognize: ShortRecognize? = null
    private var mCallback: IRecognitionCallback? = null
    private var recogMode: Int = -1
    /**
     * Set by startShortRecognize and cleared by stopShortRecognize only; engine errors or session
     * end do not clear it.
     */
    private var isRecognizing = false
    private var mLanguage: Language? = null

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.mCallback = callback
        return this
    }

    override fun destroy() {
        stopShortRecognize()
        // Queued behind the stop, so the last response still arrives before the connection goes.
        shortRecognize?.let { recognize -> recognize.getThread().execute { recognize.destroy() } }
    }

    override fun getRecognitionMode(): Int {
        return recogMode
    }

    override fun isRecognition(): Boolean {
        return isRecognizing
    }

    override fun languageSwitcher(language: Language): IRecognition {
        this.mLanguage = language
        return this
    }

    /**
     * Only records the language: nothing starts until writeShortAudio receives state 1, and mode
     * is not stored.
     */
    override fun startRecognition(mode: Int, language: Language) {
        this.mLanguage = language
    }

    override fun stopRecognition() {
        stopShortRecognize()
    }

    override fun writeFileAudio(session: Int, audioFile: String) {
    }

    /**
     * Any state other than 1, 2 or 3, and a null chunk in state 2, has no effect.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        // state: 1 = start, 2 = audio data, 3 = stop
        when(state) {
            1 -> {
                startShortRecognize(session)
            }
            2 -> {
                if (audio != null) {
                    shortRecognize?.writeAudio(audio)
                }
            }
            3 -> {
                stopShortRecognize()
            }
        }
    }

    override fun writeStreamAudio(audio: ByteArray) {
    }

    private fun startShortRecognize(session: Int) {
        // The previous engine is destroyed directly here, not queued on its thread as in
        // destroy(), before it is replaced.
        shortRecognize?.destroy()
        // Throws NullPointerException if no language has been stored yet.
        shortRecognize = ShortRecognize(session, context, mLanguage!!)
        // The callback is attached before start so that the engine's first events are relayed.
        shortRecognize?.mCallback = asrCallback
        shortRecognize?.start()
        isRecognizing = true
    }

    private fun stopShortRecognize() {
        shortRecognize?.stop()
        isRecognizing = false
    }

    private val asrCallback = object : ICallback {

        override fun onError(session: Int, code: Int) {
            mCallback?.onError(code)
        }

        override fun onSessionBegin(session: Int) {
            mCallback?.onBeginSpeech()
        }

        override fun onSessionEnd(session: Int) {
            mCallback?.onEndSpeech()
        }

        // Each result is treated as final, so onFinished follows every result immediately.
        override fun onResult(result: RecognitionResult) {
            mCallback?.onResult(result)
            mCallback?.onFinished()
        }

        override fun onVolume(volume: Int) {
            mCallback?.onVolume(volume)
        }

    }

    override fun audioSourceBy(source: Int): IRecognition {
        return super.audioSourceBy(source)
    }

}
