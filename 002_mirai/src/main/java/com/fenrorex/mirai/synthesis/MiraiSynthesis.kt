/*
 * Turns text into speech by posting it to an HTTP TTS endpoint on a shared synthesis executor.
 * When autoplay is on, the returned PCM goes to a PCMPlayer that is created and started in init.
 * putSynthesis queues behind pending work, while startSynthesis first clears queued tasks and
 * current playback. The isSynthesis flag is checked after each blocking request, so results that
 * arrive after stopSynthesis are dropped. With autoplay, onFinished comes from the player
 * callback; without it, onFinished comes right after the audio is delivered.
 */
package com.fenrorex.mirai.synthesis

import android.content.Context

import com.fenrorex.mirai.MConstant
import com.fenrorex.mirai.MError
import com.fenrorex.mirai.entity.TTSRequestBody
import com.fenrorex.mirai.log.MiLogger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.iso.LanguageISO
import com.fenrorex.universal.gson.GsonFactory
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

/**
 *　Describe:mirai 合成处理
 */
class MiraiSynthesis(private val context: Context) : ISynthesis {

    private var isAutoPlay = true
    private var autoClean = false
    /**
     * Read on the executor thread after the network call returns; stopSynthesis sets it false to
     * silence late responses.
     */
    private var isSynthesis = false

    private var mCallback: ISynthesisCallback? = null
    private var mAudioCallback: ITTSAudioCallback? = null
    private var mPlayer: PCMPlayer? = null

    /**
     * Turns player events into ISynthesisCallback calls; the session id comes from the AudioData
     * that was written.
     */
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
     * The playback thread starts at construction and runs until destroy releases it.
     */
    init {
        mPlayer = PCMPlayer()
        mPlayer?.callback(playerCallback)
        mPlayer?.startPlay()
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
     * Appends to whatever is already queued and always returns true.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        isSynthesis = true
        synthesis(data)
        return true
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        isSynthesis = true
        // Clearing removes only tasks that have not started; a request already running on the
        // thread is not interrupted.
        getThread().queue.clear()
        mPlayer?.cleanPlay()
        synthesis(data)
        return true
    }

    /**
     * Clears playback and then pending tasks; an in-flight request finishes, but its result is
     * suppressed by the flag.
     */
    override fun stopSynthesis() {
        isSynthesis = false
        mPlayer?.cleanPlay()
        getThread().queue.clear()
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        this.mAudioCallback = callback
        return this
    }

    /**
     * 在合成线程中确定合成语种并执行合成
     */
    private fun synthesis(data: SynthesisData){
        // The language is resolved on the executor thread. If no configured ISO is found, a
        // fallback is built from data.language with gender 0, which selects the female voice
        // below.
        getThread().execute {
            val languageISO = getLanguage(data) ?: LanguageISO(data.language.id, data.language.synthesis.language, "", 0)
            synthesis(data.sessionId, languageISO, data.text)
        }
    }

    /**
     * Blocking network call made on the synthesis thread. Any exception is logged and, unless
     * synthesis was stopped, reported as error 5015.
     */
    fun synthesis(session: Int, language: LanguageISO, text:String){
        try {
            val url = getSynthesisUrl(language.language)
            val body = TTSRequestBody()

            body.text = text
            body.voiceformat = "pcm-wave"
            body.appId = context.packageName
            // Gender 0 gives the female voice; any other value gives the male voice.
            body.gender = when(language.gender) {
                0 -> MConstant.GENDER_FEMALE
                else -> MConstant.GENDER_MALE
            }

            MiLogger.i("synthesis", "start synthesis")

            val json = GsonFactory.gson.toJson(body)
            val postBody = RequestBody.create(MediaType.parse("application/json"), json)
            val request = Request.Builder()
                    .url(url)
                    .post(postBody)
                    .addHeader("Content-type", "application/json; charset=UTF-8")
                    .addHeader("Content-Length", json.length.toString())
                    .build()
            // A new client is built for each request, with a 3 s write timeout, a 6 s connect
            // timeout and a 10 s read timeout.
            val client = OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .connectTimeout(6000, TimeUnit.MILLISECONDS)
                    .readTimeout(10000, TimeUnit.MILLISECONDS)
                    .build()
            // Blocks the synthesis thread until the response arrives or a timeout throws.
            val response = client.newCall(request).execute()
            // Checked only after the request completes, so a stop issued during the request
            // suppresses every callback for it.
            if(isSynthesis) {
                when (response.code()) {
                    MError.ERR_NONE -> {
                        // The whole body is read into memory before any playback or saving.
                        val audio = response.body()!!.bytes()
                        if (isAutoPlay) {
                            // 跳过返回数据的前 88 字节头部后再播放
                            mPlayer?.writeAudio(AudioData(session, audio.copyOfRange(88, audio.size)))
                        }

                        // The saved file gets the full response, including the 88 skipped bytes.
                        if (mAudioCallback != null) {
                            toAudioFile(session, 2, audio)
                        }

                        // onPCMAudio also receives the unstripped bytes.
                        mCallback?.onPCMAudio(audio)
                        if (!isAutoPlay) {
                            mCallback?.onFinished()
                        }
                    }
                    else -> {
                        MiLogger.w("synthesis", "error code : ${response.code()}, message : ${response.message()}")
                        // The HTTP status code itself is reported as the error code.
                        mCallback?.onError(session, response.code())
                    }
                }
            }
            response.close()

        }catch (e: Exception){
            MiLogger.e(e, "synthesis", "exception")
            // Covers network, timeout and parsing failures alike; nothing is reported if synthesis
            // was stopped meanwhile.
            if (isSynthesis) mCallback?.onError(session, 5015)
        }
    }

    /**
     * Every call writes to the same Constant.PATH_SYNTHESIS_AUDIO, so each session overwrites the
     * previous file; the callback fires only when the write succeeds.
     */
    private fun toAudioFile(session: Int, audioType: Int, audio: ByteArray) {
        val isSuccessful = FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, audio)
        if (isSuccessful) {
            //将合成的声音保存为文件后, 回调mAudioCallback.onTTSAudio,并带上声音文件地址
            mAudioCallback?.onTTSAudio(session, audioType, Constant.PATH_SYNTHESIS_AUDIO)
        }
    }

    /**
     * May return null, in which case the caller builds its own fallback LanguageISO.
     */
    fun getLanguage(data: SynthesisData): LanguageISO? {
        return ConfigUtils.getSynthesisISO(context, 15, data.language.id)
    }

    private fun getSynthesisUrl(language:String) : String{
         // The language code and the subscription key are both sent as query parameters.
         return "${MConstant.TTS_BASE_URL}?lang=${language}&profile=default&subscription-key=${MConstant.getKey()}"
    }

    /**
     * The start and stop methods clear this executor's whole queue, including any other tasks
     * waiting on it.
     */
    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().synthesisThread
    }

}
