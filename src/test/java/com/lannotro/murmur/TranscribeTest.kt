/*
 * Exercises --transcribe and --transcribe-pending end to end in a child JVM, with speech made by
 * espeak-ng and ffmpeg. The first test downloads a 200_000-byte model from loopback once, reuses
 * it, and then checks usage and failure exits. It ends by listing the meetings that each run
 * stored. The second test puts a model file and two track files in a stored meeting's folder, then
 * checks the speakers and the order of the merged transcript.
 */
package com.lannotro.murmur

import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingSource
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TranscribeTest {
    /**
     * JUnit fills this before each test with a new temp dir.
     */
    @TempDir
    lateinit var dir: File

    /** Runs a tool (espeak-ng, ffmpeg) that makes the test's audio. */
    private fun make(vararg command: String) =
        assertEquals(0, ProcessBuilder(*command).inheritIO().start().waitFor(), command.joinToString(" "))

    private fun say(name: String, text: String) = File(dir, name).also { make("espeak-ng", "-w", it.path, text) }

    @Test
    fun `--transcribe downloads the model once, then imports and prints the meeting`() {
        val talk = say("talk.wav", "We need to ship the release on Friday.")
        // The mp3 has the same base name, so its meeting is also titled "talk". It shows the
        // second run reuses the model without downloading it.
        val mp3 = File(dir, "talk.mp3").also { make("ffmpeg", "-v", "error", "-i", talk.path, it.path) }
        val corrupt = File(dir, "corrupt.mp3").apply { writeText("not audio at all") }
        val data = File(dir, "data")
        val (server, url) = serveFiles(mapOf("/ggml-base.bin" to ByteArray(200_000)))
        val props = mapOf("murmur.modelsUrl" to url)
        try {
            val first = runMurmur(data, "--transcribe", talk.path, props = props)
            assertEquals(0, first.exit, first.err)
            assertTrue("downloading" in first.err && "100%" in first.err, first.err)
            assertTrue(first.out.startsWith("# talk ("), first.out)
            // At least one line with a timestamp under ten seconds, followed by a word.
            assertTrue(Regex("""(?m)^\[0:0\d] \w+""").containsMatchIn(first.out), first.out)

            val again = runMurmur(data, "--transcribe", mp3.path, props = props)
            assertEquals(0, again.exit, again.err)
            assertTrue("downloading" !in again.err && again.out.startsWith("# talk ("), again.err + again.out)
        } finally {
            server.stop(0)
        }
        // A file that doesn't exist is a usage error, and the run exits with 2. No model URL is
        // given, because the model is already stored.
        val usage = runMurmur(data, "--transcribe", File(dir, "nothing.wav").path)
        assertEquals(2, usage.exit)
        assertTrue("usage:" in usage.err, usage.err)

        // Audio that can't be decoded makes the run exit with 1, yet a meeting is still stored
        // with status FAILED.
        val failed = runMurmur(data, "--transcribe", corrupt.path)
        assertEquals(1, failed.exit)
        assertTrue("failed: " in failed.err, failed.err)

        val list = runMurmur(data, "--list").out.lines().filter { it.isNotBlank() }.map { it.split("\t") }
        // Sorting by status gives a stable order, since "FAILED" sorts before "READY".
        assertEquals(listOf("FAILED" to "corrupt", "READY" to "talk", "READY" to "talk"), list.map { it[1] to it[3] }.sortedBy { it.first })
    }

    @Test
    fun `--transcribe-pending transcribes a recorded meeting, you on the mic and the others on system audio`() {
        val data = File(dir, "data")
        // The model file already exists, so no download is attempted.
        File(data, "models/ggml-base.bin").apply { parentFile.mkdirs() }.writeText("model")
        val meetings = MeetingSource(File(data, "meetings"))
        meetings.add(Meeting("m1", "standup", startedAt = 1))
        val folder = meetings.folderOf("m1")
        // system.wav in the meeting folder holds the others' voice, and mic.wav holds yours.
        say("them.wav", "Can you send me the report?").copyTo(File(folder, "system.wav"))
        // You answer three seconds in: the merged lines follow time, not track order.
        make("ffmpeg", "-v", "error", "-i", say("you.wav", "Sure, I will send it tomorrow.").path, "-af", "adelay=3000", File(folder, "mic.wav").path)

        val run = runMurmur(data, "--transcribe-pending")
        assertEquals(0, run.exit, run.err)
        assertTrue(run.out.startsWith("# standup (m1)"), run.out)
        val others = run.out.indexOf("] Others: ")
        // Others, who spoke first, come before You, whose answer was delayed by three seconds.
        assertTrue(others > 0 && run.out.indexOf("] You: ") > others, run.out)
        assertTrue(Regex("""voices: You \ds, Others \ds""").containsMatchIn(run.err), run.err)
        // The listed duration is between 0:01 and 0:09.
        assertTrue(Regex("^m1\tREADY\t0:0[1-9]\tstandup").containsMatchIn(runMurmur(data, "--list").out))
    }
}
