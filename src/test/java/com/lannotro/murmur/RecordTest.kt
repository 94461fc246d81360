/*
 * Runs --record in a child JVM with the resources dir set to stubs/bin and the default speech
 * model served on loopback. The env entries choose the audio the capture helper produces per
 * track: MURMUR_CAPTURE_MIC, MURMUR_CAPTURE_SYSTEM, or MURMUR_CAPTURE_FAIL with an error message.
 * The tests check the exit code, the stderr status lines, the transcript lines on stdout and the
 * files left in the data dir. Speech is made with espeak-ng, and a different voice per track tells
 * them apart.
 */
package com.lannotro.murmur

import com.lannotro.murmur.meeting.SpeechModels
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RecordTest {
    /**
     * JUnit builds a new instance for each test by default, so each test gets its own temp and
     * data dirs.
     */
    private val dir = createTempDirectory("murmur-record").toFile()
    private val data = File(dir, "data")

    /** A WAV of [text] in espeak-ng's [voice]. */
    private fun speech(voice: String, text: String): String = File(dir, "$voice.wav").also {
        // check fails the test if espeak-ng exits non-zero.
        check(ProcessBuilder("espeak-ng", "-v", voice, "-w", it.path, text).start().waitFor() == 0)
    }.path

    /** `--record` with the stand-in helper fed by [env], and the speech model served on loopback. */
    private fun record(seconds: String?, env: Map<String, String>, talk: ((Process, File, File) -> Unit)? = null): Run {
        // The file name comes from SpeechModels itself, so the served path matches the one Murmur
        // requests.
        val model = SpeechModels(dir).run { fileOf(defaultModel()).name }
        val (server, url) = serveFiles(mapOf("/$model" to ByteArray(1000)))
        try {
            val props = mapOf("murmur.resourcesDir" to File("stubs/bin").absolutePath, "murmur.modelsUrl" to url)
            return runMurmur(data, *listOfNotNull("--record", seconds).toTypedArray(), props = props, env = env, talk = talk)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun recordsBothTracksAndTranscribesEach() {
        // Without the resources property there is no helper, and the run exits with 3.
        val none = runMurmur(data, "--record", "6")
        assertEquals(3, none.exit)
        assertTrue("no capture helper in (no resources dir)" in none.err, none.err)

        val run = record(
            "6",
            mapOf(
                "MURMUR_CAPTURE_MIC" to speech("en", "Hello everyone, thank you for joining the meeting today."),
                "MURMUR_CAPTURE_SYSTEM" to speech("en-us", "The budget looks good, we should hire two more engineers."),
            ),
        )
        assertEquals(0, run.exit, run.err)
        assertTrue(Regex("recording meeting \\w+ for 6s").containsMatchIn(run.err), run.err)
        assertTrue("live preview: on" in run.err && "mic=OK system=OK" in run.err, run.err)
        assertTrue("] You: " in run.out && "] Others: " in run.out, run.out)
        // An audio.wav of more than 50_000 bytes shows that the recording was written to the data
        // dir.
        assertTrue(data.walk().any { it.name == "audio.wav" && it.length() > 50_000 })
    }

    @Test
    fun ctrlCEndsARecordingWithNoSeconds() {
        // Speech longer than the recording, so that Ctrl-C, not the end of the files, stops the capture.
        val env = mapOf(
            "MURMUR_CAPTURE_MIC" to speech("en", "Hello everyone, thank you for joining the meeting today. ".repeat(3)),
            "MURMUR_CAPTURE_SYSTEM" to speech("en-us", "The budget looks good, we should hire two more engineers. ".repeat(3)),
        )
        // Once the prompt appears and four seconds pass, SIGINT goes to the process group.
        // runMurmur starts the JVM under setsid, so that group's id is the process's pid, which is
        // why the negative pid targets it.
        val run = record(null, env) { process, _, err ->
            err.waitFor("(Ctrl-C to stop)")
            Thread.sleep(4_000)
            // What a terminal's Ctrl-C does: SIGINT to the whole process group, the helper and its ffmpeg too.
            check(ProcessBuilder("bash", "-c", "kill -INT -- -${process.pid()}").start().waitFor() == 0)
        }
        assertEquals(0, run.exit, run.err)
        assertTrue("] You: " in run.out && "] Others: " in run.out, run.out)
        // The meeting's JSON is saved with status READY, so the interrupted run still finished its
        // work.
        assertTrue(data.walk().any { it.name.endsWith(".json") && "\"READY\"" in it.readText() })
    }

    @Test
    fun silentTrackIsFlaggedAndHelperErrorFails() {
        // Only the mic has speech, so the system track is reported SILENT and a warning is
        // printed, yet the run succeeds.
        val silent = record("3", mapOf("MURMUR_CAPTURE_MIC" to speech("en", "Hello everyone.")))
        assertEquals(0, silent.exit, silent.err)
        assertTrue("mic=OK system=SILENT" in silent.err && "warning: The system audio was silent" in silent.err, silent.err)

        // The helper's failure message reaches stderr, and the run exits with 1.
        val failed = record("3", mapOf("MURMUR_CAPTURE_FAIL" to "no permission to record the screen"))
        assertEquals(1, failed.exit)
        assertTrue("failed: no permission to record the screen" in failed.err, failed.err)
    }
}
