/*
 * Checks that stopping MurmurPlayer while it is still loading leaves it Idle and never opens an
 * output device. The player gets a factory that builds CountingOutput objects and a scope whose
 * SupervisorJob the test joins. Joining means all the player's work has ended before the state and
 * the list of opened buffer sizes are checked.
 */
package com.lannotro.murmur

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import shared.PlaybackState

class MurmurPlayerTest {
    /** An output device that only counts how often it was opened. */
    private class CountingOutput(val opened: MutableList<Int>) : AudioOutput {
        override fun open(bufferSize: Int) { opened += bufferSize }
        override fun write(data: ByteArray, length: Int) {}
        override fun start() {}
        override fun stop() {}
        override fun getFramePosition() = 0L
        override fun drain() {}
        override fun close() {}
    }

    @Test
    fun stopWhileDecodingPlaysNothing(@TempDir dir: File) {
        val audio = File(dir, "tone.wav")
        // ffmpeg generates a two-second sine tone as a WAV file.
        ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=2", audio.path).start().waitFor()
        val opened = mutableListOf<Int>()
        val jobs = SupervisorJob()
        val player = MurmurPlayer({ CountingOutput(opened) }, scope = CoroutineScope(jobs + Dispatchers.IO))

        player.play("m1", audio.path, 0)
        // Spins until the player reports Loading, so stop lands while the audio is still being
        // decoded.
        while (player.state.value !is PlaybackState.Loading) Thread.sleep(1)
        player.stop()
        // Joins every child of the job, so a late open would be caught by the assert below.
        runBlocking { jobs.children.forEach { it.join() } }

        assertEquals(PlaybackState.Idle, player.state.value)
        assertEquals(emptyList<Int>(), opened)
    }
}
