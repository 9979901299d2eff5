/*
 * The main function copies its three arguments into system properties and runs MiraiExample
 * through JUnitCore, so Robolectric supplies the Android application passed to both engines; it
 * prints each failure's trace and exits with 0 only when the run succeeded. The single test sets
 * Framework.deviceInfo, feeds a PCM file to MiraiRecognize and waits for it to finish or fail,
 * then has MiraiSynthesis speak the text and waits for its audio and finish. Both phases share one
 * Language, and each wait is a CountDownLatch capped at 30 seconds.
 */
package com.fenrorex.mirai.example

import com.fenrorex.mirai.recognize.MiraiRecognize
import com.fenrorex.mirai.synthesis.MiraiSynthesis
import com.fenrorex.universal.app.DeviceInfo
import com.fenrorex.universal.app.Framework
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.SynthesisData
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does the part of the app that loads the engine, with Robolectric as its Android host.
 * Arguments: devType, a 16 kHz 16-bit mono PCM file to recognize, a text to synthesize.
 */
fun main(args: Array<String>) {
    // JUnitCore builds the test class itself and passes it nothing, so the arguments travel as
    // properties; fewer than three arguments throws ArrayIndexOutOfBoundsException here.
    System.setProperty("example.devType", args[0])
    System.setProperty("example.pcm", args[1])
    System.setProperty("example.text", args[2])
    // runClasses reports failures in its Result rather than throwing, so they are printed below.
    val result = JUnitCore.runClasses(MiraiExample::class.java)
    result.failures.forEach { println(it.trace) }
    // System.exit ends the JVM even while non-daemon threads still run, and its status, 1 on any
    // failure, lets a script check the run.
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class MiraiExample {

    @Test
    fun run() {
        // A first argument that is not an integer fails the test here with NumberFormatException.
        Framework.deviceInfo = DeviceInfo().apply { devType = System.getProperty("example.devType").toInt() }
        val context = RuntimeEnvironment.getApplication()
        // Id 1 with US English for both recognition and synthesis; the same object goes to both
        // engines.
        val language = Language(1, Locale.US, Locale.US)

        // One count: onFinished or onError, whichever comes first, releases the wait below.
        val recognized = CountDownLatch(1)
        val recognition = MiraiRecognize(context).callback(object : IRecognitionCallback {
            override fun onBeginSpeech() = println("recognition: begin")
            override fun onVolume(volume: Int) = println("recognition: volume $volume")
            override fun onEndSpeech() = println("recognition: end")
            override fun onResult(result: RecognitionResult) = println("recognition: result \"${result.text}\"")
            override fun onFinished() = println("recognition: finished").also { recognized.countDown() }
            override fun onError(code: Int) = println("recognition: error $code").also { recognized.countDown() }
        }).languageSwitcher(language)
        val pcm = File(System.getProperty("example.pcm")).readBytes()
        // The audio writes sit between a state 1 and a state 3 write with null audio, all in
        // session 1.
        recognition.writeShortAudio(1, 1, null)
        // Each chunk is 6400 bytes, which is 3200 samples or 0.2 s of 16 kHz 16-bit mono; minOf
        // trims the last, so a 16000-byte file goes as 6400, 6400 and 3200 bytes.
        for (from in pcm.indices step 6400) {
            recognition.writeShortAudio(2, 1, pcm.copyOfRange(from, minOf(from + 6400, pcm.size)))
        }
        recognition.writeShortAudio(3, 1, null)
        // The result of await is dropped, so after 30 seconds without a callback the test goes on
        // to synthesis anyway.
        recognized.await(30, TimeUnit.SECONDS)

        // the player may finish before the pcm audio is handed on: wait for both, or an error
        val synthesized = CountDownLatch(2)
        // Session 2 keeps synthesis apart from recognition's session 1; the boolean from
        // startSynthesis is not checked.
        MiraiSynthesis(context).callback(object : ISynthesisCallback {
            override fun onStarted(session: Int) = println("synthesis: started $session")
            // Every pcm callback counts down, so two of them alone would also release the wait.
            override fun onPCMAudio(audio: ByteArray) = println("synthesis: pcm audio, ${audio.size} bytes").also { synthesized.countDown() }
            override fun onFinished() = println("synthesis: finished").also { synthesized.countDown() }
            // Two counts at once release the wait even if neither pcm audio nor finish came; a
            // count at zero stays zero, so an error after one of them is harmless.
            override fun onError(session: Int, code: Int) = println("synthesis: error $code").also { repeat(2) { synthesized.countDown() } }
        }).ttsAudioCallback(object : ITTSAudioCallback {
            // The file path is only printed and does not count toward the wait.
            override fun onTTSAudio(session: Int, audioType: Int, path: String) = println("synthesis: audio file $path")
        }).startSynthesis(SynthesisData(2, language, System.getProperty("example.text")))
        // As above, the test ends after 30 seconds whether or not both counts came.
        synthesized.await(30, TimeUnit.SECONDS)
    }
}
