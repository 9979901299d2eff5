/*
 * Runs recognition and synthesis against ReplyServer, whose status, body and delay a test sets
 * before starting. Each test then checks both the requests the server records and the events that
 * come back. Requests are queued in the order they were sent, so each start is paired with the
 * next request() call. The synthesize helper wires one Events object as both the result callback
 * and the audio callback.
 */
package com.fenrorex.mirai

import com.fenrorex.mirai.synthesis.MiraiSynthesis
import com.fenrorex.universal.app.DeviceInfo
import com.fenrorex.universal.app.Framework
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.SynthesisData
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack

/** The rules and error paths, against a server on the service's port that gives set replies. */
@RunWith(RobolectricTestRunner::class)
class ReplyTest {

    private val server = ReplyServer()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    private fun synthesize(events: Events, session: Int, language: Language = english) =
            MiraiSynthesis(context).callback(events).ttsAudioCallback(events).startSynthesis(SynthesisData(session, language, "hi"))

    /**
     * Waits up to ten seconds for the next recorded request, and fails the test if none came.
     */
    private fun request() = server.requests.poll(10, TimeUnit.SECONDS)!!

    @Test
    fun recognitionErrors() {
        // Each pair maps a server status and body to the expected error code. A 500 gives 500, an
        // empty or sentence-less 200 gives 5010, a body that is not JSON gives 1002, and a status
        // of -1 gives 5015.
        for ((reply, code) in listOf(500 to "" to 500, 200 to "" to 5010, 200 to """{"sentenceInfo":[]}""" to 5010,
                200 to "not json" to 1002, -1 to "" to 5015)) {
            server.status = reply.first
            server.body = reply.second.toByteArray()
            val events = Events()
            recognize(events, ByteArray(6400))
            assertEquals("error $code", events.until("error", "finished").last())
        }
        val events = Events()
        // Only the audio length differs from the cases above: with three bytes the error is 5008,
        // not the one the server's reply would cause.
        recognize(events, ByteArray(3))
        assertEquals("error 5008", events.until("error", "finished").last())
    }

    @Test
    fun theLanguageSent() {
        // A locale with no country is sent as the bare language, so French goes out as fr while
        // english gives en-US.
        val french = Language(9, Locale.FRENCH, Locale.FRENCH)
        for ((language, lang) in listOf(english to "en-US", french to "fr")) {
            recognize(Events(), ByteArray(6400), 1, language)
            assertTrue(request().contains("?lang=$lang&"))
        }
        // Synthesis also sends a voice gender: male for English, female for Japanese and French.
        for ((language, lang, gender) in listOf(Triple(english, "en-US", "male"),
                Triple(Language(2, Locale.JAPAN, Locale.JAPAN), "ja-JP", "female"), Triple(french, "fr", "female"))) {
            synthesize(Events(), 1, language)
            val request = request()
            assertTrue(request.contains("?lang=$lang&"))
            assertTrue(request.contains(""""gender":"$gender""""))
        }
    }

    @Test
    fun endpointAndKeyByDeviceType() {
        for ((devType, key) in Part.KEYS) {
            Framework.deviceInfo = DeviceInfo().apply { this.devType = devType }
            recognize(Events(), ByteArray(6400))
            // The space after the key ends the query in the request line, so a sent key that only
            // starts with the expected one fails.
            assertTrue(request().startsWith("${Part.HOST}/v1.0/recognize?lang=en-US&profile=default&subscription-key=$key "))
            synthesize(Events(), 1)
            assertTrue(request().startsWith("${Part.HOST}/v1.0/speak?lang=en-US&profile=default&subscription-key=$key "))
        }
    }

    @Test
    fun aLostSynthesisReplyIsAnError() {
        server.status = -1
        val events = Events()
        synthesize(events, 8)
        assertEquals(listOf("error 8 5015"), events.until("error", "finished"))
    }

    @Test
    fun synthesisPlaysTheReplyAfterItsHeader() {
        // Every byte holds its own index, so the played audio shows exactly where the header was
        // cut off.
        server.body = ByteArray(200) { it.toByte() }
        val played = mutableListOf<Byte>()
        ShadowAudioTrack.addAudioDataListener { _, audio, _ -> played.addAll(audio.toList()) }
        val events = Events()
        synthesize(events, 6)
        events.until("finished", "error")
        // The first Part.HEADER bytes of the reply must be skipped, and all the rest played in
        // order.
        assertArrayEquals(server.body.copyOfRange(Part.HEADER, 200), played.toByteArray())
    }

    @Test
    fun stopSynthesisDropsTheResult() {
        // The server holds back its reply, so stopSynthesis lands after the request is received
        // and before the answer. The sleep gives the late answer time to arrive and be dropped.
        server.delay = 500
        server.body = ByteArray(200)
        val events = Events()
        val synthesis = MiraiSynthesis(context).callback(events).ttsAudioCallback(events)
        synthesis.startSynthesis(SynthesisData(7, english, "hi"))
        request()
        synthesis.stopSynthesis()
        Thread.sleep(1000)
        assertEquals(emptyList<String>(), events.rest())
    }
}
