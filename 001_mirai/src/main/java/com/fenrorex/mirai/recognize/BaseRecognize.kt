/*
 * Streams one speech-recognition request per connection as a multipart/form-data POST. putConfig
 * opens the HTTPS connection and writes a JSON parameter part, each putAudio call adds a voiceData
 * part of byte-swapped audio, and getResponse closes the body, reads the reply and passes the
 * first utterance to mCallback. The isRunning flag gates every writer: a write failure clears it
 * so later writes become no-ops, and getResponse and destroy clear it too. putConfig must come
 * first, because the other writers do nothing until it has connected. Errors reach mCallback as
 * numeric codes, and some are also sent to ExceptionManage through postException.
 */
package com.fenrorex.mirai.recognize

import android.content.Context
import android.os.Environment
import com.fenrorex.mirai.MConstant
import com.fenrorex.mirai.entity.ASRCommand
import com.fenrorex.mirai.entity.ASRParameter
import com.fenrorex.mirai.entity.ASRRespone
import com.fenrorex.mirai.log.MiLogger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.logger.ExceptionBody
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.logger.ExceptionManage
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.Utils
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL
import java.util.UUID
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.HttpsURLConnection

abstract class BaseRecognize(private val session: Int, private val context: Context, private val language: Language) {

    /**
     * Generated once per instance, so the Content-Type header, every part and the closing
     * delimiter of this object's requests share one separator.
     */
    private val BOUNDARY = UUID.randomUUID().toString()
    private val NEWLINE = "\r\n"

    private var mInput: InputStream? = null
    private var mOutput: OutputStream? = null
    private var mConnect: HttpsURLConnection? = null
    internal var mCallback: ICallback? = null
    /**
     * Set to true only by connect() once the output stream is obtained; while false, putAudio,
     * putCancel, getResponse and both write helpers do nothing.
     */
    private var isRunning = false

    /**
     * 获取连接
     */
    private val connection: HttpsURLConnection?
        get() {
            // Failures are logged and reported, not thrown. The result is null only if
            // openConnection itself failed; otherwise the object opened so far is returned.
            var conn: HttpsURLConnection? = null
            try {
                val url = URL(recognizeUrl)
                conn = url.openConnection() as HttpsURLConnection
                conn.doOutput = true
                conn.doInput = true
                conn.useCaches = false
                conn.requestMethod = "POST"
                // Both the connect and read timeouts are 6000 ms.
                conn.connectTimeout = 6 * 1000
                conn.readTimeout = 6 * 1000
                conn.setRequestProperty("Connection", "Keep-Alive")
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")
                // A chunk length of 0 lets HttpURLConnection use its default chunk size, so audio
                // can be sent before the total body length is known.
                conn.setChunkedStreamingMode(0)
                conn.connect()
            } catch (e: Exception) {
                MiLogger.w("connect failure, : " + e.message)
                postException("connect failure, : " + e.message)
            }

            return conn
        }

    /**
     * 写入文本
     */
    private fun writeText(text: String) {
        try {
            // A failed write clears isRunning and reports 5008, so once one part fails, every
            // later write in the session is skipped.
            if (isRunning && mOutput != null) {
                mOutput!!.write(text.toByteArray())
                mOutput!!.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MiLogger.w("recognize", "write text exception, " + e.message)
            isRunning = false
            if (mCallback != null) mCallback!!.onError(session, 5008)
        }

    }

    /**
     * 写入音频
     */
    private fun writeAudio(audio: ByteArray) {
        try {
            if (isRunning && mOutput != null) {
                // 交换每对相邻字节 (转换字节序)
                val out = ByteArray(audio.size)
                for (k in audio.indices) {
                    if (k % 2 == 0) {
                        out[k] = audio[k + 1]
                    } else {
                        out[k] = audio[k - 1]
                    }
                }
                mOutput!!.write(out)
                mOutput!!.flush()
                // Volume is measured on the original, unswapped buffer.
                mCallback?.onVolume(Utils.volumeMeasure(audio))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MiLogger.w("recognize", "write audio exception, " + e.message)
            isRunning = false
            if (mCallback != null) mCallback!!.onError(session, 5008)
        }

    }

    /**
     * 连接识别
     */
    private fun connect(): Boolean {
        try {
            isRunning = false
            // If the getter returns null, no stream is opened and this returns false without a
            // callback error; an exception from outputStream is reported as 5002.
            mConnect = connection
            if (mConnect != null) {
                mOutput = mConnect!!.outputStream
                isRunning = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (mCallback != null) mCallback!!.onError(session, 5002)
            MiLogger.w("recognize", "connect exception, " + e.message)
        }

        return isRunning
    }

    /**
     * 写入配置参数
     */
    fun putConfig() {
        // connect() resets isRunning first, so a new putConfig call starts a fresh connection; its
        // outcome is read through isRunning.
        connect()
        if (isRunning) {
            val parameter = ASRParameter()
            parameter.setUserLog("test")
            parameter.setAppId("com.fenrorex.mirai")
            parameter.setCodec(MConstant.CODEC_LINEAR_PCM)
            val jsonText = GsonFactory.getGson().toJson(parameter)
            writeText(getParameterText(jsonText, false))
            // onSessionBegin fires whenever connect succeeded, even if the parameter write itself
            // failed.
            if (mCallback != null) mCallback!!.onSessionBegin(session)
        }
    }

    /**
     * 写入音频
     */
    fun putAudio(audio: ByteArray) {
        if (isRunning) {
            // Each call wraps its buffer in its own voiceData part: the header, the swapped bytes,
            // then a CRLF that ends the part before the next boundary.
            writeText(voiceParamHead)
            writeAudio(audio)
            writeText(NEWLINE)
        }
    }

    /**
     * 写入Cancel
     */
    fun putCancel() {
        if (isRunning) {
            // Sent as another recognitionParam part inside the same request body as the audio.
            val command = ASRCommand()
            command.command = "cancel"
            val jsonText = GsonFactory.getGson().toJson(command)
            writeText(getParameterText(jsonText, false))
        }
    }

    fun getResponse() {
        if (isRunning) {
            try {
                // The closing delimiter ends the multipart body. Reading responseCode afterwards
                // completes the upload and waits for the server's reply.
                writeText(endBoundary)
                mOutput?.flush()
                if (mCallback != null) mCallback!!.onSessionEnd(session)
                // Any status other than 200 is passed to onError as the code itself, or -1 if
                // mConnect is null, and the body is not read.
                if (200 != mConnect?.responseCode) {
                    if (mCallback != null) mCallback!!.onError(session, mConnect?.responseCode ?: -1)
                    postException("respone error : " + mConnect?.responseCode)
                } else {
                    mInput = mConnect?.inputStream
                    if (mInput != null) {
                        // Lines are joined without their line breaks and parsed as one JSON
                        // document; an empty reply reports 5010.
                        val resultBuf = StringBuilder()
                        val reader = BufferedReader(InputStreamReader(mInput!!))
                        var line: String?
                        line = reader.readLine()
                        while (line != null) {
                            MiLogger.i("recognize", "reply : $line")
                            resultBuf.append(line)
                            line = reader.readLine()
                        }
                        if (resultBuf.isNotEmpty()) {
                            parseResult(resultBuf.toString())
                        } else {
                            if (mCallback != null) mCallback!!.onError(session, 5010)
                        }
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
                MiLogger.w("recognize", "get respone error: " + e.message + " ")
                postException("get respone error : " + e.message)
                if (mCallback != null) mCallback!!.onError(session, 5015)
            } finally {
                // Runs on every path, so a new putConfig is needed before the object can send
                // again; only destroy disconnects the connection.
                try {
                    isRunning = false
                    mInput?.close()
                    mOutput?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * 销毁
     */
    fun destroy() {
        // Each close has its own try, so one failure does not skip the others, and every field is
        // null-checked, so this can be called in any state.
        isRunning = false
        try {
            mOutput?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            mInput?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            mConnect?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun parseResult(response: String) {
        try {
            var hasResult = false
            val asrRespone = GsonFactory.getGson().fromJson(response, ASRRespone::class.java)
            // Only the first sentenceInfo entry is used. A null parse or an empty list reports
            // 5010, and JSON that Gson cannot parse lands in the catch and reports 1002.
            if (asrRespone != null && asrRespone.sentenceInfo.size > 0) {
                hasResult = true
                val utterance = asrRespone.sentenceInfo[0].utterance
                mCallback?.onResult(RecognitionResult(language, utterance, session, false, true))
            }
            if (!hasResult) {
                mCallback?.onError(session, 5010)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mCallback?.onError(session, 1002)
        }

    }


    /**
     * 获取参数文本
     */
    private fun getParameterText(jsonText: String, isEnd: Boolean): String {
        // Builds one recognitionParam part: boundary line, two header lines, a blank line, the
        // JSON, then two CRLFs. With isEnd true it also appends "--".
        val buffer = StringBuilder()
        buffer.append("--$BOUNDARY").append(NEWLINE)
                .append("Content-Disposition:form-data; name=\"recognitionParam\"")
                .append(NEWLINE)
                .append("Content-Type:application/json")
                .append(NEWLINE)
                .append(NEWLINE)
                .append(jsonText)
                .append(NEWLINE)
                .append(NEWLINE)
        if (isEnd) {
            buffer.append("--")
        }
        return buffer.toString()
    }

    /**
     * 获取音频参数头
     */
    private val voiceParamHead: String
        get() {
            val buffer = StringBuilder()
            buffer.append("--$BOUNDARY").append(NEWLINE)
                    .append("Content-Disposition:form-data; name=\"voiceData\"")
                    .append(NEWLINE)
                    .append("Content-Type:application/octet-stream")
                    .append(NEWLINE)
                    .append(NEWLINE)
            return buffer.toString()
        }

    /**
     * The trailing "--" marks the final boundary, e.g. --<uuid>--\r\n.
     */
    private val endBoundary: String
        get() = "--$BOUNDARY--$NEWLINE"

    fun postParameter() {
        // Replays a stored PCM file through the normal call order: putConfig, three putAudio calls
        // 100 ms apart, then getResponse. The first two chunks are 16000 bytes each and the third
        // is the remainder, so a 40000-byte file sends 16000, 16000 and 8000 bytes.
        val voice = FileUtils.fileToBytes(Environment.getExternalStorageDirectory().absolutePath + "/fenrorex/en.pcm")
        putConfig()
        val len = 16000
        val length = voice.size
        var i = 0
        var audio: ByteArray = voice.copyOfRange(i, i + len)
        i += len
        putAudio(audio)
        delay()
        audio = voice.copyOfRange(i, i + len)
        i += len
        putAudio(audio)
        delay()
        audio = voice.copyOfRange(i, length)
        putAudio(audio)
        getResponse()
    }


    private fun delay() {
        Thread.sleep(100)
    }


    private val recognizeUrl: String
        get() {
            // The language from ConfigUtils wins; if it or its language is null, the Language
            // object's recognition locale is used. For lang "en" the result is
            // MConstant.recognizeUrl followed by ?lang=en&profile=default&subscription-key=<key>.
            val recognizeISO = ConfigUtils.getRecognizeISO(context, 15, language.getId())
            var lang: String? = recognizeISO?.getLanguage()
            if (lang == null) lang = language.getRecognition().language
            return MConstant.recognizeUrl + "?lang=" + lang + "&profile=default" + "&subscription-key=" + MConstant.key
        }

    /**
     * Returns the recognition pool from ExecutorManager; no method in this class submits work to
     * it.
     */
    internal fun getThread(): ThreadPoolExecutor = ExecutorManager.build().recognitionThread

    private fun postException(desc: String) {
        val body = ExceptionBody()
        body.setModules(1)
        // The detail starts with the provider number and the language id, so reports from
        // different languages can be told apart.
        body.setDetail("Provider 15, language : " + language.getId() + ", " + desc)
        ExceptionManage.putException(body)
    }
}
