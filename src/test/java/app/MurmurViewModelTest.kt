/*
 * Drives MurmurViewModel end to end against real services in a temporary directory, covering file
 * import, the licence gate and recording. Each test builds a view model with its own home folder,
 * trial length and clock, then triggers an action. Because the work runs on background
 * dispatchers, each test then polls state with until. Imports use generated two-second silent WAV
 * files, and the recording test relies on a capture helper binary and a model file the test
 * writes.
 */
package app

import com.lannotro.murmur.LicenseStore
import com.lannotro.murmur.MachineIdSupplier
import com.lannotro.murmur.SettingsStore
import com.lannotro.murmur.licensing.LicenseManager
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingService
import com.lannotro.murmur.meeting.MeetingSource
import com.lannotro.murmur.meeting.Recorder
import com.lannotro.murmur.meeting.SpeechModels
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.files.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import shared.LicenseResult
import speech.SpeechEngine
import ui.AppState

class MurmurViewModelTest {
    /**
     * JUnit gives each test a fresh directory, so the homes made by viewModel never share files
     * between tests.
     */
    @TempDir lateinit var dir: File

    /** A clock the test moves. */
    private class MovingClock(var millis: Long = System.currentTimeMillis()) : Clock() {
        /**
         * Returns whatever millis holds now, so raising it moves time for the licence manager at
         * once; the zone is fixed to UTC and withZone ignores its argument.
         */
        override fun instant(): Instant = Instant.ofEpochMilli(millis)
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId) = this
    }

    /**
     * Wires the real stores and services under dir/name; helper is the file the Recorder's
     * supplier returns, null meaning none, and clock feeds the licence manager.
     */
    private fun viewModel(name: String, trialDays: Int, helper: File? = null, clock: Clock = Clock.systemUTC()): MurmurViewModel {
        val home = File(dir, name).apply { mkdirs() }
        val licenses = LicenseManager(Path(File(home, "license.txt").path), clock, null, MachineIdSupplier, null, null,
            trialDays, Dispatchers.IO, LicenseStore)
        val settings = SettingsStore(File(home, "settings.json"))
        val models = SpeechModels(File(home, "models"))
        // The settings supplier reads the current value on each call, so later settings changes
        // reach the recorder.
        val meetings = MeetingService(MeetingSource(File(home, "meetings")), models, settings, Recorder({ helper }, models, { settings.settings.value }, SpeechEngine()), SpeechEngine())
        return MurmurViewModel(meetings, settings, licenses, models)
    }

    /** Two seconds of silence as a 16 kHz WAV file. */
    private fun wav(name: String): LicenseResult {
        val file = File(dir, name)
        val format = AudioFormat(16_000f, 16, 1, true, false)
        // 64,000 zero bytes of 16-bit mono are 32,000 frames, which at 16 kHz is two seconds of
        // silence.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(64_000)), format, 32_000), AudioFileFormat.Type.WAVE, file)
        return LicenseResult(file.absolutePath, file.name)
    }

    /**
     * Polls every 20 ms and fails the test with a timeout after 60 seconds.
     */
    private suspend fun until(done: () -> Boolean) = withTimeout(60_000) { while (!done()) delay(20) }

    @Test
    fun `enqueueFiles imports the media one at a time and keeps the rejected names`() = runBlocking {
        val vm = viewModel("trial", 14)
        val seen = mutableListOf<AppState>()
        // Unconfined: each state is seen in the thread that sets it, so none is skipped.
        val watch = launch(Dispatchers.Unconfined) { vm.state.collect { seen += it } }
        vm.enqueueFiles(listOf(wav("a.wav"), wav("b.wav")), false, listOf("notes.txt"))
        // Waits both for the two meetings and for the window to return to idle, since these are
        // separate state changes.
        until { vm.meetingList.value.size == 2 && vm.state.value == AppState.Idle }
        watch.cancel()
        // distinct drops repeated emissions of the same state, leaving one Importing per file,
        // with done counting the files already finished.
        assertEquals(listOf(AppState.Importing("a.wav", 0, 2), AppState.Importing("b.wav", 1, 2)), seen.filterIsInstance<AppState.Importing>().distinct())
        // The rejected name comes back exactly as passed in.
        assertEquals(listOf("notes.txt"), vm.rejected.value)
    }

    @Test
    fun `the licence gate lets a trial import and sends everyone else to the licence dialog`() = runBlocking {
        val clock = MovingClock()
        val trial = viewModel("trial", 14, clock = clock)
        // The licence loads asynchronously, and the checks below need it present.
        until { trial.appStates.value.license != null }
        assertTrue(trial.shouldFetchLicense())
        assertEquals(null, trial.dialog.value)
        // The trial ends while the window stays open: the next import opens the licence dialog instead.
        clock.millis += Duration.ofDays(14).toMillis()
        trial.enqueueFiles(listOf(wav("late.wav")), true, emptyList())
        // The licence dialog opens and the window returns to idle without importing anything.
        until { trial.dialog.value == Dialog.LICENSE && trial.state.value == AppState.Idle }
        assertTrue(trial.meetingList.value.isEmpty())
        assertFalse(trial.shouldFetchLicense())

        // A zero-day trial has already ended when the view model starts, so the dialog opens on
        // its own.
        val ended = viewModel("ended", 0)
        until { ended.appStates.value.license != null }
        assertFalse(ended.shouldFetchLicense())
        assertEquals(Dialog.LICENSE, ended.dialog.value)
        // A drop is refused the same way, and nothing is imported.
        ended.closeDialog()
        ended.enqueueFiles(listOf(wav("c.wav")), true, emptyList())
        until { ended.dialog.value == Dialog.LICENSE && ended.state.value == AppState.Idle }
        assertTrue(ended.meetingList.value.isEmpty())
    }

    @Test
    fun `New Recording then Stop Recording stores the meeting and transcribes it`() = runBlocking {
        val vm = viewModel("rec", 14, File("stubs/bin/murmur-capture").absoluteFile)
        // Writing ggml-base.bin makes the default base speech model count as installed, since
        // isInstalled only checks that the file exists.
        File(dir, "rec/models/ggml-base.bin").apply { parentFile.mkdirs() }.writeText("the stand-in engine only needs a file")
        vm.startRecording()
        // A non-empty meetingId shows the recording has started.
        until { vm.appStates.value.recording?.meetingId?.isNotEmpty() == true }
        // Records for two seconds so there is audio to store.
        delay(2_000)
        vm.stopRecording()
        // The meeting is stored and transcribed after stopping; the test waits until it reaches
        // READY and the window is idle.
        until { vm.meetingList.value.singleOrNull()?.status == Meeting.Status.READY && vm.state.value == AppState.Idle }
        // After stopping, no recording state remains.
        assertEquals(null, vm.appStates.value.recording)
    }
}
