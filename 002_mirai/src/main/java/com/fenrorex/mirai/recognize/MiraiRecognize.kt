/*
 * Adapts session-based short-audio recognition to IRecognition. writeShortAudio drives each
 * session: state 1 creates and starts a fresh ShortRecognize, state 2 passes audio chunks to it,
 * and state 3 stops it. Results come back through asrCallback, which forwards every event to the
 * IRecognitionCallback set by callback(). The language must be stored by languageSwitcher or
 * startRecognition before a session starts.
 */
package com.fenrorex.mirai.recognize

import android.content.Context

import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult

/**
 *　Describe:mirai asr处理
 */
class MiraiRecognize(private val context: Context) : IRecognition {

    private var recogMode = -1
    /**
     * Becomes true when a session starts and false as soon as stop is queued, so it can read false
     * while a result is still on its way.
     */
    private var isRecognizing = false
    private var mLanguage:Language?=null
    private var mCallback: IRecognitionCallback? = null

    private var shortRecognize: ShortRecognize ?=null

    /**
     * One shared listener for every ShortRecognize this class creates; the session numbers it
     * receives are dropped before forwarding.
     */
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

        // A result always closes the exchange, so onFinished follows onResult straight away.
        override fun onResult(result: RecognitionResult) {
            mCallback?.onResult(result)
            mCallback?.onFinished()
        }

        override fun onVolume(volume: Int) {
            mCallback?.onVolume(volume)
        }
    }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.mCallback = callback
        return this
    }

    override fun destroy() {
       stopShortRecognize()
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
     * Only records the language; a recognition session really starts when writeShortAudio gets
     * state 1.
     */
    override fun startRecognition(mode: Int, language: Language) {
        this.mLanguage = language
    }

    override fun stopRecognition() {
        stopShortRecognize()
    }

    override fun writeFileAudio(session: Int, audioFile: String) {
    }

    // state: 1 开始, 2 写入音频, 3 结束
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        // Any state other than 1, 2 or 3 is ignored.
        when (state) {
            1 -> {
                startShortRecognize(session)
            }
            2 -> {
                // Null chunks are dropped, and chunks sent before any session has started are
                // ignored because shortRecognize is still null.
                audio?.let {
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

    private fun startShortRecognize(session: Int){
       // The previous session is cancelled before it is replaced; mLanguage!! throws if no
       // language was set before state 1.
       shortRecognize?.cancel()
       shortRecognize = ShortRecognize(session, context, mLanguage!!)
        shortRecognize?.mCallback = asrCallback
        shortRecognize?.start()
        isRecognizing = true
    }

    private fun stopShortRecognize(){
        // Stopping asks for the response, and the result arrives later through asrCallback.
        shortRecognize?.stop()
        isRecognizing = false
    }

}
