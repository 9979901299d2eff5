/*
 * Streams one speech recognition request to the ASR endpoint as a chunked multipart/form-data
 * HTTPS POST and reports progress through an ICallback. The calls must run in order. putConfig
 * opens the connection and writes the JSON parameter part, putAudio is repeated once per PCM chunk
 * as a voiceData part, and getResponse closes the body with the end boundary, reads the reply and
 * parses the first sentence. The isRunning flag is shared by every step. A failed write clears it
 * so later calls do nothing, and getResponse clears it in its finally block.
 */
package com.fenrorex.mirai.recognize

import android.content.Context
import android.os.Environment
import com.fenrorex.mirai.MConstant
import com.fenrorex.mirai.MError
import com.fenrorex.mirai.entity.ASRCommand
import com.fenrorex.mirai.entity.ASRParameter
import com.fenrorex.mirai.entity.ASRRespone
import com.fenrorex.mirai.log.MiLogger
import com.fenrorex.universal.app.Framework
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.Utils
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.HttpsURLConnection

/**
 * function: asr is single
 */
abstract class BaseRecognize(private val session: Int,
                             private val context: Context,
                             private val language: Language) {
    /**
     * One random boundary per instance, so the Content-Type header, every part header and the
     * closing delimiter all share the same value.
     */
    private val BOUNDARY = UUID.randomUUID().toString() //boundary
    private val NEWLINE = "\r\n"
    private var mInput: InputStream? = null
    private var mOutput: OutputStream? = null

    private var mConnect: HttpsURLConnection? = null

    /**
     * Every callback is invoked with a safe call, so a null callback silently drops all events.
     */
    internal var mCallback: ICallback? = null

    /**
     * True only between a successful connect and either the end of getResponse or the first failed
     * write; it gates all public put methods.
     */
    private var isRunning = false


    /**
     * get connection
     */
    private fun getConnection(): HttpsURLConnection? {
        // Exceptions are only printed. The caller gets null when building the URL or opening the
        // connection fails, or a partly set-up connection when a later step throws.
        var conn: HttpsURLConnection? = null
        try {
            val url = URL(getRecognizeUrl())
            conn = url.openConnection() as HttpsURLConnection

            // 允许输出,输入
            conn.doOutput = true
            conn.doInput = true
            // 使用POST必须为false
            conn.useCaches = false
            // 请求方式为POST
            conn.requestMethod = "POST"
            // 设置超时时间为6秒
            conn.connectTimeout = 6000;
            conn.readTimeout = 6000;
            conn.setRequestProperty("Connection", "Keep-Alive")
            // 设置文件类型
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")
            // A chunk length of 0 selects the default chunk size, so the body streams while audio
            // arrives without knowing its total length.
            conn.setChunkedStreamingMode(0)
            conn.connect()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return conn
    }

    /**
     *  write text
     */
    private fun writeText(text: String) {
        try {
            // Silently skips the write once the session has stopped or was never opened.
            if (!isRunning || null == mOutput) {
                return
            }

            mOutput?.write(text.toByteArray())

            mOutput?.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            MiLogger.w("recognize", "write text exception, ${e.message}")
            // Clearing the flag makes later putAudio and getResponse calls do nothing; 5008 is the
            // write-failure code.
            isRunning = false
            mCallback?.onError(session, 5008)
        }
    }

    /**
     * write audio
     */
    private fun writeAudio(audio: ByteArray) {
        try {
            if (!isRunning || null == mOutput) {
                return
            }
            // swap the bytes of each 16-bit sample
            val data = ByteArray(audio.size)
            for (j in data.indices) {
                if (j % 2 == 0) data[j] = audio[j + 1]
                else data[j] = audio[j - 1]
            }

            mOutput?.write(data)
            mOutput?.flush()

            // Volume is measured on the original, unswapped buffer.
            mCallback?.onVolume(Utils.volumeMeasure(audio))
        } catch (e: Exception) {
            e.printStackTrace()
            MiLogger.w("recognize", "write audio exception, ${e.message}")
            isRunning = false
            mCallback?.onError(session, 5008)
        }
    }

    /**
     * connect
     */
    private fun connect(): Boolean {
        try {
            // Reset first, so a failed reconnect leaves the object stopped instead of keeping the
            // previous session's state.
            isRunning = false
            mConnect = getConnection()

            if (null != mConnect) {
                // Getting the output stream can throw; that path reports 5002 and returns false.
                mOutput = mConnect?.outputStream

                isRunning = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mCallback?.onError(session, 5002)
            MiLogger.w("recognize", "connect exception, ${e.message}")
        }

        return isRunning
    }


    /**
     * put config
     */
    fun putConfig() {
        // The connection is opened here, so putConfig must be the first call of each session.
        connect()
        if (isRunning) {
            val paramEntity = ASRParameter()
            paramEntity.userLog = "test"
            paramEntity.appId = "com.fenrorex.mirai"
            paramEntity.codec = MConstant.CODEC_LINEAR_PCM
            val json = GsonFactory.getGson().toJson(paramEntity)
            // With isEnd false the part ends with a blank line and no closing dashes, which leaves
            // the body open for voiceData parts.
            writeText(getParameterText(json, false))

            mCallback?.onSessionBegin(session)
        }
    }

    /**
     * put audio
     */
    fun putAudio(audio: ByteArray) {
        if (!isRunning) return

        // Each chunk becomes its own voiceData part: a header, then the swapped bytes, then a CRLF
        // before the next boundary.
        writeText(getVoiceParamHead())
        writeAudio(audio)
        writeText(NEWLINE)
    }

    /**
     * put cancel
     */
    fun putCancel() {
        if (!isRunning) {
            return
        }

        val command = ASRCommand()
        command.command = "cancel"
        val json = GsonFactory.getGson().toJson(command)
        // Cancel is sent as another recognitionParam part in the same body; the session stays open
        // until getResponse.
        writeText(getParameterText(json, false))
    }

    /**
     * get response
     */
    fun getResponse() {
        if (!isRunning) {
            return
        }

        try {
            // The closing delimiter must be written before responseCode is read, because reading
            // it ends the request and waits for the server.
            writeText(getEndBoundary())
            mOutput?.flush()

            // onSessionEnd fires before the status check, so callers receive it even when an error
            // follows.
            mCallback?.onSessionEnd(session)

            // Any status other than 200 is passed to onError as the code itself, for example 500.
            if (mConnect?.responseCode != MError.ERR_NONE) {
                mCallback?.onError(session, mConnect?.responseCode ?: -1)
            } else {
                mInput = mConnect?.inputStream
                if (mInput != null) {
                    val reply = StringBuilder()
                    val reader = BufferedReader(InputStreamReader(mInput))

                    var line = reader.readLine()
                    while (line != null) {
                        MiLogger.i("recognize", "reply : $line")
                        reply.append(line)
                        line = reader.readLine()
                    }

                    // An empty body reports 5010, the same code as a reply with no sentences.
                    if (reply.isNotEmpty()) {
                        parseResult(reply.toString())
                    } else {
                        mCallback?.onError(session, 5010)
                    }
                }
            }
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            MiLogger.w("recognize", "get respone error: ${e.message}, code : ${runCatching { mConnect?.responseCode }.getOrNull()}, message : ${runCatching { mConnect?.responseMessage }.getOrNull()}")
            mCallback?.onError(session, 5015)
        } catch (e: Exception) {
            e.printStackTrace()
            MiLogger.w("recognize", "get respone error: ${e.message}, code : ${runCatching { mConnect?.responseCode }.getOrNull()}, message : ${runCatching { mConnect?.responseMessage }.getOrNull()}")
            mCallback?.onError(session, 5015)
        } finally {
            try {
                // The flag is reset before the streams are closed, so the object is stopped even
                // if a close throws.
                isRunning = false
                mInput?.close()
                mOutput?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun parseResult(res: String) {
        try {
            var hasResult = false
            val response = GsonFactory.getGson().fromJson(res, ASRRespone::class.java)
            // Only the utterance of the first sentenceInfo entry is delivered. A null response or
            // an empty list reports 5010.
            if (null != response && response.sentenceInfo.size > 0) {
                hasResult = true

                val text = response.sentenceInfo[0].utterance
                mCallback?.onResult(RecognitionResult(language, text, session, false, true))
            }

            if (!hasResult) {
                mCallback?.onError(session, 5010)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Parse failures, such as malformed JSON, report 1002.
            mCallback?.onError(session, 1002)
        }
    }

    /**
     * With isEnd true a trailing "--" is appended after the blank line; every caller shown passes
     * false.
     */
    private fun getParameterText(text: String, isEnd: Boolean): String {
        val sb = StringBuilder()
        sb.append("--$BOUNDARY").append(NEWLINE)
        sb.append("Content-Disposition:form-data; name=\"recognitionParam\"").append(NEWLINE)
        sb.append("Content-Type:application/json").append(NEWLINE)
        sb.append(NEWLINE)
        sb.append(text).append(NEWLINE)
        sb.append(NEWLINE)
        if (isEnd) {
            sb.append("--")
        }
        return sb.toString()
    }

    private fun getVoiceParamHead(): String {
        val sb = StringBuilder()
        sb.append("--$BOUNDARY").append(NEWLINE)
        sb.append("Content-Disposition:form-data; name=\"voiceData\"").append(NEWLINE)
        sb.append("Content-Type:application/octet-stream").append(NEWLINE)
        sb.append(NEWLINE)

        return sb.toString()
    }

    private fun getEndBoundary(): String {
        return "--$BOUNDARY--$NEWLINE"
    }

    /**
     * post parameter
     */
    fun postParameter() {
        // Replays a fixed PCM file as three chunks (bytes 0–16000, 16000–32000 and the remainder)
        // with 100 ms pauses between them, then reads the reply.
        val voice = FileUtils.fileToBytes(Environment.getExternalStorageDirectory().absolutePath + "/fenrorex/en.pcm")

        putConfig()
        var from = 0
        val length = voice.size
        var to = from + 16000

        var audio = voice.copyOfRange(from, to)
        putAudio(audio)
        from += 16000

        delay()

        to = from + 16000
        audio = voice.copyOfRange(from, to)
        putAudio(audio)
        from += 16000

        delay()

        audio = voice.copyOfRange(from, length)
        putAudio(audio)

        getResponse()
    }

    private fun delay() {
        Thread.sleep(100)
    }

    /**
     * get Recognize url
     */
    private fun getRecognizeUrl(): String {
        // The configured recognition ISO language takes priority; the Language object's own
        // recognition code is the fallback.
        val iso = ConfigUtils.getRecognizeISO(context, 15, language.id)
        var lanStr: String? = iso?.language
        if (null == lanStr) {
            lanStr = language.recognition.language
        }

        // The key travels as a query parameter, and profile is fixed to default.
        return "${MConstant.ASR_BASE_URL}?lang=$lanStr&profile=default&subscription-key=${getKey()}"
    }

    internal fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }

    /**
     * get mirai key
     */
    private fun getKey() =
            when (Framework.getDeviceInfo()?.devType) {
                // Same mapping as MConstant.getKey: 6 uses the Takumi key and every other value
                // uses the FM key.
                6 -> {
                    MConstant.API_KEY_TAKUMI
                }

                8 -> {
                    MConstant.API_KEY_FM
                }

                else -> {
                    MConstant.API_KEY_FM
                }
            }
}
