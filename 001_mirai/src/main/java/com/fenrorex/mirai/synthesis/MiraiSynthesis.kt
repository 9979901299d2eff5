/*
 * Turns text into audio by posting a JSON request to a remote synthesis endpoint and passing the
 * returned bytes on. Each request runs as a task on the shared synthesis executor, which resolves
 * a LanguageISO, sends a blocking HTTP call and handles the response. A 200 response goes to the
 * PCMPlayer when auto-play is on, to a file for the audio callback and to onPCMAudio. The
 * isSynthesis flag is shared between callers and pool tasks. Clearing it, together with clearing
 * the queue, makes any response still in flight be dropped without callbacks.
 */
package com.fenrorex.mirai.synthesis

import android.content.Context

import com.fenrorex.mirai.MConstant
import com.fenrorex.mirai.entity.TTSRequestBody
import com.fenrorex.mirai.log.MiLogger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.iso.LanguageISO
import com.fenrorex.universal.entity.logger.ExceptionBody
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.logger.ExceptionManage
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.FileUtils

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class MiraiSynthesis(private val context: Context) : ISynthesis {

    private var autoClean = false
    /**
     * When true, onFinished comes from the player once playback ends; when false, it fires right
     * after onPCMAudio.
     */
    private var isAutoPlay = true
    private var mCallback: ISynthesisCallback? = null
    private var mAudioCallback: ITTSAudioCallback? = null
    private var mPlayer: PCMPlayer? = PCMPlayer()
    /**
     * Read only after the HTTP call returns, so it decides whether a finished request still
     * reaches callbacks, not whether the request is sent.
     */
    private var isSynthesis = false
    /**
     * Overwritten by every request and read only when building exception reports.
     */
    private var langId = -1

    private val playerCallback = object : IPlayerCallback {
        override fun onPlayerFailure(sessionId: Int, error: Int) {
            mCallback?.onError(sessionId, error)
        }

        override fun onPlayerFinished(sessionId: Int) {
            mCallback?.onFinished()
        }

        override fun onPlayerStarted(sessionId: Int) {
            mCallback?.onStarted(sessionId)
        }

    }

    /**
     * The player is started at construction, so audio written later by synthesis plays as soon as
     * it arrives.
     */
    init {
        this.mPlayer?.callback(playerCallback)
        this.mPlayer?.startPlay()
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        this.autoClean = clean
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        this.isAutoPlay = autoPlay
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.mCallback = callback
        return this
    }

    override fun destroy() {
        stopSynthesis()
        mPlayer?.destroy()
    }

    /**
     * Appends: queued tasks and current playback are kept, so this text is spoken after them.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        isSynthesis = true
        synthesis(data)
        return true
    }

    /**
     * Drops queued tasks and clears the player before queuing. A task that is already running is
     * not cancelled, and because isSynthesis is set back to true, its audio is still delivered.
     */
    override fun startSynthesis(data: SynthesisData): Boolean {
        isSynthesis = true
        thread.queue.clear()
        mPlayer?.cleanPlay()
        synthesis(data)
        return true
    }

    /**
     * Clears the flag first, so a running task discards its response, and then empties the player
     * and the queue.
     */
    override fun stopSynthesis() {
        isSynthesis = false
        mPlayer?.cleanPlay()
        thread.queue.clear()
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        mAudioCallback = callback
        return this
    }

    private fun synthesis(data: SynthesisData) {
        thread.execute {
            var iso = getLanguage(data)
            // Falls back to the language data on the request when the config lookup returns null.
            if (iso == null) {
                iso = LanguageISO(data.language.id, data.language.synthesis.language)
            }
            synthesis(data.sessionId, iso, data.text)
        }
    }

    /**
     * Blocks the calling thread for the whole HTTP exchange; the public methods reach it only
     * through the executor.
     */
    internal fun synthesis(session: Int, language: LanguageISO, text: String) {
        try {
            val url = getSynthesisUrl(language.language)
            langId = language.langId

            val body = TTSRequestBody()
            body.text = text
            body.voiceformat = "passthrough"
            body.appId = context.packageName
            // Gender 0 selects the female voice; any other value selects the male one.
            body.gender = when(language.gender) {
                0 -> MConstant.GENDER_FEMALE
                else -> MConstant.GENDER_MALE
            }

            MiLogger.i("synthesis", "start synthesis")
            val bodyJson = GsonFactory.getGson().toJson(body)

            val requestBody = RequestBody.create(MediaType.parse("application/json"), bodyJson)

            val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Content-type", "application/json; charset=UTF-8")
                    .addHeader("Content-Length", bodyJson.length.toString())
                    .build()

            // A new client is built for each call and retries on connection failure, with limits
            // of 6 s to connect, 3 s to write and 10 s to read.
            val client = OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .connectTimeout(6000, TimeUnit.MILLISECONDS)
                    .readTimeout(10000, TimeUnit.MILLISECONDS)
                    .build()

            val response = client.newCall(request).execute()

            if (isSynthesis) {
                when (response.code()) {
                    200 -> {
                        // The whole body is read into one array before anything is played or
                        // reported.
                        val data = response.body()!!.bytes()
                        if (isAutoPlay) {
                            mPlayer?.writeAudio(AudioData(session, data))
                        }
                        if (mAudioCallback != null) {
                            // Only runs when an audio callback is registered; the result goes to
                            // one fixed path, so each response overwrites the previous file.
                            toAudioFile(session, 2, data)
                        }

                        mCallback?.onPCMAudio(data)

                        if (!isAutoPlay) {
                            mCallback?.onFinished()
                        }
                    }
                    else -> {
                        MiLogger.w("synthesis", "error code : " + response.code() + ", message : " + response.message())
                        // The HTTP status code itself is passed on as the error code.
                        mCallback?.onError(session, response.code())
                        postException("error code : " + response.code() + ", message : " + response.message())
                    }
                }
            }
            response.close()
        } catch (e: Exception) {
            MiLogger.e("synthesis", "exception : " + e.message)
            postException("exception : " + e.message)
            // Any exception, including timeouts and a missing body, is reported with error 5015,
            // but only while synthesis is still active.
            if (isSynthesis) mCallback?.onError(session, 5015)
        }
    }

    private fun toAudioFile(session: Int, type: Int, audio: ByteArray) {
        // The callback is told of the file only when the write succeeds.
        if (FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, audio)) {
            mAudioCallback?.onTTSAudio(session, type, Constant.PATH_SYNTHESIS_AUDIO)
        }
    }

    private fun getLanguage(data: SynthesisData): LanguageISO? {
        return ConfigUtils.getSynthesisISO(context, 15, data.language.id)
    }

    /**
     * Evaluated on every access; clearing its queue removes waiting tasks but not the one
     * currently running.
     */
    private val thread : ThreadPoolExecutor
        get() = ExecutorManager.build().synthesisThread

    /**
     * 获取合成服务请求地址
     */
    private fun getSynthesisUrl(language: String): String {
        // The language code and key are appended to the base URL as query parameters.
        return MConstant.synthesisUrl + "?lang=" + language + "&profile=default&subscription-key=" + MConstant.key
    }

    /**
     * Uses langId from the most recent request, which may belong to a different task than the one
     * that failed.
     */
    private fun postException(desc: String) {
        val body = ExceptionBody()
        body.modules = 2
        body.detail = "Provider 15, language : $langId, $desc"
        ExceptionManage.putException(body)
    }
}
