package com.fenrorex.mirai

import com.fenrorex.mirai.recognize.ICallback
import com.fenrorex.mirai.recognize.MiraiRecognize
import com.fenrorex.stubs.MiraiApiServer
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

val english = Language(1, Locale.US, Locale.US)

/** 16 kHz 16-bit mono PCM of the text, spoken by espeak-ng. */
fun speech(text: String): ByteArray = ProcessBuilder("sh", "-c",
        "espeak-ng -v en-us --stdout '$text' | sox -t wav - -t raw -r 16000 -b 16 -c 1 -e signed-integer -L -")
        .start().inputStream.readBytes()

/** Recognition as the app drives it: state 1, the audio in chunks with state 2, then state 3. */
fun recognize(events: Events, audio: ByteArray, session: Int = 1, language: Language = english) {
    val recognition = MiraiRecognize(RuntimeEnvironment.getApplication()).callback(events).languageSwitcher(language)
    recognition.writeShortAudio(1, session, null)
    for (from in audio.indices step 6400) {
        recognition.writeShortAudio(2, session, audio.copyOfRange(from, minOf(from + 6400, audio.size)))
    }
    recognition.writeShortAudio(3, session, null)
}

/** Every callback of the engine, in order, as a line. */
class Events : IRecognitionCallback, ICallback, ISynthesisCallback, ITTSAudioCallback, IPlayerCallback {
    private val lines = LinkedBlockingQueue<String>()

    override fun onBeginSpeech() { lines.add("begin") }
    override fun onVolume(volume: Int) { lines.add("volume") }
    override fun onEndSpeech() { lines.add("end") }
    override fun onSessionBegin(session: Int) { lines.add("begin") }
    override fun onSessionEnd(session: Int) { lines.add("end") }
    override fun onResult(result: RecognitionResult) { lines.add("result ${result.session} ${result.text}") }
    override fun onFinished() { lines.add("finished") }
    override fun onError(code: Int) { lines.add("error $code") }
    override fun onStarted(session: Int) { lines.add("started $session") }
    override fun onPCMAudio(audio: ByteArray) { lines.add("pcm ${audio.size}") }
    override fun onError(session: Int, code: Int) { lines.add("error $session $code") }
    override fun onTTSAudio(session: Int, audioType: Int, path: String) { lines.add("file $session $audioType $path") }
    override fun onPlayerStarted(sessionId: Int) { lines.add("player started $sessionId") }
    override fun onPlayerFinished(sessionId: Int) { lines.add("player finished $sessionId") }
    override fun onPlayerFailure(sessionId: Int, error: Int) { lines.add("player failure $sessionId $error") }

    /** The lines up to the first that starts with one of the given words. */
    fun until(vararg last: String): List<String> {
        val seen = mutableListOf<String>()
        while (seen.none { line -> last.any { line.startsWith(it) } }) {
            seen.add(lines.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no ${last.toList()} after $seen"))
        }
        return seen
    }

    /** What arrives within a second. */
    fun rest(): List<String> = generateSequence { lines.poll(1, TimeUnit.SECONDS) }.toList()
}

/**
 * A server on the service's port that gives the set reply (a status below 0 closes the connection
 * without one) and keeps each request: host, path, body.
 */
class ReplyServer {
    var status = 200
    var body = ByteArray(0)
    var delay = 0L
    val requests = LinkedBlockingQueue<String>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(MiraiApiServer.sslContext())
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
            requests.add("$host${exchange.requestURI} ${String(exchange.requestBody.readBytes())}")
            Thread.sleep(delay)
            if (status < 0) return@createContext exchange.close()
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

/** The lines with each run of "volume" as one, joined by commas. */
fun List<String>.shape() = joinToString(",").replace(Regex("(,volume)+"), ",volume")
