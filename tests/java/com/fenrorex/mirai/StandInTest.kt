/*
 * Runs recognition, synthesis and upload of a stored sample against MiraiApiServer, which is
 * started once before all tests and stopped after them. Audio comes from the speech helper. Event
 * order is checked by matching shape() against patterns, since the transcript text is not fixed.
 */
package com.fenrorex.mirai

import android.os.Environment
import com.fenrorex.mirai.recognize.MiraiRecognize
import com.fenrorex.mirai.recognize.ShortRecognize
import com.fenrorex.mirai.synthesis.MiraiSynthesis
import com.fenrorex.stubs.MiraiApiServer
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.speech.SynthesisData
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Recognition, synthesis and the sample's upload, against the service stand-in. */
@RunWith(RobolectricTestRunner::class)
class StandInTest {

    companion object {
        @BeforeClass @JvmStatic fun start() = MiraiApiServer.start()
        @AfterClass @JvmStatic fun stop() = MiraiApiServer.stop()
    }

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun recognizesSpeech() {
        val events = Events()
        recognize(events, speech("hello world"))
        // The transcript must be non-blank and contain no comma, which would be read as the next
        // event.
        assertTrue(events.until("finished", "error").shape().matches(Regex("begin,volume,end,result 1 \\S[^,]*,finished")))
    }

    @Test
    fun aSecondStartReplacesTheFirst() {
        val events = Events()
        val audio = speech("hello world")
        val first = MiraiRecognize(context).callback(events).languageSwitcher(english)
        // Waiting for the first volume event makes sure session 1 is already running when session
        // 2 starts on the same Events object.
        first.writeShortAudio(1, 1, null)
        first.writeShortAudio(2, 1, audio)
        events.until("volume")
        recognize(events, audio, 2)
        val lines = events.until("finished") + events.rest()
        // Only session 2 may deliver a result; take(8) keeps just the word result and its session
        // number.
        assertEquals(listOf("result 2"), lines.filter { it.startsWith("result") }.map { it.take(8) })
    }

    @Test
    fun uploadsTheSample() {
        val sample = File(Environment.getExternalStorageDirectory(), "fenrorex/en.pcm")
        sample.parentFile!!.mkdirs()
        sample.writeBytes(speech("hello world, hello world"))
        val events = Events()
        ShortRecognize(7, context, english).apply { mCallback = events }.postParameter()
        // The sample file must still be on disk after the upload and hold at least 32000 bytes.
        assertTrue(sample.length() >= 32000)
        // Events are awaited only up to the result, which carries the session 7 given to
        // ShortRecognize.
        assertTrue(events.until("result", "error").shape().matches(Regex("begin,volume,end,result 7 \\S[^,]*")))
    }

    @Test
    fun synthesizesSpeech() {
        val events = Events()
        MiraiSynthesis(context).callback(events).ttsAudioCallback(events).startSynthesis(SynthesisData(3, english, "good morning"))
        val lines = events.until("finished", "error") + events.rest()
        val audio = File(Constant.PATH_SYNTHESIS_AUDIO)
        assertTrue(audio.length() > 88)
        // These lines are compared as a set because their order is not fixed; the pcm line must
        // carry the saved file's length.
        assertEquals(setOf("file 3 2 $audio", "pcm ${audio.length()}", "started 3", "finished"), lines.toSet())
    }

    @Test
    fun withoutAutoPlayFinishesAtOnceAndPlaysNothing() {
        val events = Events()
        MiraiSynthesis(context).autoPlay(false).callback(events).startSynthesis(SynthesisData(4, english, "good morning"))
        // Without autoPlay or a ttsAudioCallback, only pcm and then finished arrive, with no file
        // or started event.
        assertEquals(listOf("pcm", "finished"), (events.until("finished", "error") + events.rest()).map { it.substringBefore(' ') })
    }

    @Test
    fun anErrorReplyIsPassedOn() {
        val events = Events()
        // Empty text is refused, and the server's 400 status comes back as the error code for
        // session 5.
        MiraiSynthesis(context).callback(events).startSynthesis(SynthesisData(5, english, ""))
        assertEquals(listOf("error 5 400"), events.until("error", "finished"))
    }
}
