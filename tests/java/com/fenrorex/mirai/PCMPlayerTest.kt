/*
 * Checks that PCMPlayer reports a start and a finish for each written chunk, in write order, and
 * goes silent once destroyed. It also checks that MiLogger writes every line under one log tag,
 * prefixed with the engine number and the event name.
 */
package com.fenrorex.mirai

import com.fenrorex.mirai.log.MiLogger
import com.fenrorex.mirai.synthesis.PCMPlayer
import com.fenrorex.universal.player.AudioData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PCMPlayerTest {

    @Test
    fun playsEachChunkUntilDestroyed() {
        val events = Events()
        val player = PCMPlayer()
        player.callback(events)
        player.startPlay()
        player.writeAudio(AudioData(1, ByteArray(640)))
        player.writeAudio(AudioData(2, ByteArray(640)))
        assertEquals(listOf("player started 1", "player finished 1", "player started 2", "player finished 2"),
                events.until("player finished 2"))
        // Data written after destroy must raise no events, so rest() has to come back empty.
        player.destroy()
        player.writeAudio(AudioData(3, ByteArray(640)))
        assertEquals(emptyList<String>(), events.rest())
    }

    @Test
    fun logsTheEngineAndEvent() {
        MiLogger.w("recognize", "written")
        // Without an event name, the line is filed under common.
        MiLogger.i("started")
        assertEquals(listOf("engine 15, recognize, written", "engine 15, common, started"),
                ShadowLog.getLogsForTag("fenrorex").map { it.msg })
    }
}
