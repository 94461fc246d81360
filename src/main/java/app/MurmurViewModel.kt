/*
 * Holds the main window's state as flows and turns the window's actions into work on the meeting
 * service. Imports, and the transcription that follows a recording, go into one unbounded channel
 * that a single worker coroutine drains in order, and it reports its progress through importing.
 * Recording runs outside that queue, with its own session, live preview and calendar lookup. Every
 * change to the queue or the recording goes through showState, so state shows an import first,
 * then a recording, then idle. Work that needs a licence waits on licenseLoaded, which the init
 * block completes once the licence has been read, whether or not that succeeded.
 */
package app

import com.lannotro.murmur.CalendarPermissions.PermissionChecker as CalendarStore
import com.lannotro.murmur.CalendarPermissions.PermissionState
import com.lannotro.murmur.MurmurPlayer
import com.lannotro.murmur.SettingsStore
import com.lannotro.murmur.licensing.LicenseInfo
import com.lannotro.murmur.licensing.LicenseManager
import com.lannotro.murmur.licensing.LicenseStatus
import com.lannotro.murmur.meeting.LiveState
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingService
import com.lannotro.murmur.meeting.RecordingResult
import com.lannotro.murmur.meeting.RecordingSession
import com.lannotro.murmur.meeting.SpeechModels
import com.lannotro.murmur.meeting.Utterance
import com.lannotro.murmur.summary.SummaryEngine
import com.lannotro.murmur.summary.SummaryModel
import com.lannotro.murmur.updates.UpdateChecker
import com.lannotro.murmur.updates.UpdateInstaller
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import model.AppEntry
import model.AppSource
import shared.LicenseResult
import shared.Player

/** A recording under way, as the menus see it. */
data class RecordingInfo(val meetingId: String, val isPaused: Boolean = false)

/** What the menus read: whether live capture can run, the recording, the licence status. */
data class AppStates(
    val liveCaptureAvailable: Boolean = false,
    val recording: RecordingInfo? = null,
    val license: LicenseStatus? = null,
)

/** Where a newer release stands. Anything but [Idle] holds back new recordings and imports (see MurmurMenuBar). */
sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    /** A newer release is out; [installable] is false when this copy can only open its page in the browser. */
    data class Available(val update: UpdateChecker.Update, val installable: Boolean) : UpdateStatus
    data class Downloading(val version: String, val progress: Float) : UpdateStatus
    data class Failed(val reason: String) : UpdateStatus
}

/** The dialogs the window shows over the main screen. */
enum class Dialog { SETTINGS, LICENSE, TOUR }

/**
 * The window's state and actions. Imports, transcriptions and recordings go through [meetings]; work on
 * meetings runs one job at a time from a queue, so two transcriptions never compete.
 */
class MurmurViewModel(
    private val meetings: MeetingService,
    val settings: SettingsStore,
    val licenses: LicenseManager,
    val speechModels: SpeechModels,
    private val updater: UpdateInstaller? = null,
    private val checker: UpdateChecker? = null,
    /** The AI summary engine; null without llama-server. */
    val summarizer: SummaryEngine? = null,
    val player: Player = MurmurPlayer(),
    /** Asks for the user's attention when the window is in the background. */
    private val attention: () -> Unit = {},
    /** Reports the apps using the microphone, where this machine can tell. */
    private val calls: AppSource? = null,
    private val calendar: CalendarStore? = null,
    liveCaptureAvailable: Boolean = false,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /** A piece of queued work: what to show while it runs, and the work. */
    private class Work(val name: String, val run: suspend () -> Unit)

    // Unbounded, so trySend in queue never fails for lack of room and a batch always goes in
    // whole.
    private val work = Channel<Work>(Channel.UNLIMITED)
    // Jobs added since the queue last ran dry, finished ones included; the worker subtracts the
    // finished ones when it empties, so this works as the total of the current run.
    private val queued = AtomicInteger()
    // Backing flow for recording; appStates combines it with the licence status.
    private val recordings = MutableStateFlow<RecordingInfo?>(null)
    // Written only by showState.
    private val states = MutableStateFlow<ui.AppState>(ui.AppState.Idle)
    /** The queue's progress; set here, not derived, so every step reaches [state]. */
    @Volatile private var importing: ui.AppState.Importing? = null
        set(value) {
            field = value
            showState()
        }
    private var recording: RecordingInfo?
        get() = recordings.value
        set(value) {
            recordings.value = value
            showState()
        }
    // Completed in the init block's finally, so licensed() never waits forever, even when reading
    // the licence throws.
    private val licenseLoaded = CompletableDeferred<Unit>()
    // The capture under way; stopRecording takes and clears it under the view model's lock, so
    // only one stop acts on it.
    private var session: RecordingSession? = null
    // Runs the live preview, the calendar lookup and the watch on the capture; stopRecording
    // cancels it.
    private var previewJob: Job? = null
    /** The title of the calendar event the recording under way belongs to. */
    @Volatile private var title: String? = null

    val state: StateFlow<ui.AppState> = states.asStateFlow()
    // liveCaptureAvailable is fixed when the view model is built; only the recording and the
    // licence status change. Eager sharing keeps the value current before anything collects it.
    val appStates: StateFlow<AppStates> = combine(recordings, licenses.digestKey) { r, l -> AppStates(liveCaptureAvailable, r, l) }
        .stateIn(scope, SharingStarted.Eagerly, AppStates(liveCaptureAvailable))
    private val updates = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val updateStatuses: StateFlow<UpdateStatus> = updates.asStateFlow()

    private val rejectedNames = MutableStateFlow<List<String>>(emptyList())
    /** The names of the files last dropped or pasted that aren't media. */
    val rejected: StateFlow<List<String>> = rejectedNames.asStateFlow()
    private val notices = MutableStateFlow<String?>(null)
    /** A download's progress or what last went wrong; null when there is nothing to say. */
    val notice: StateFlow<String?> = notices.asStateFlow()
    private val liveLines = MutableStateFlow<List<Utterance>>(emptyList())
    /** What the live preview has heard of the recording under way. */
    val live: StateFlow<List<Utterance>> = liveLines.asStateFlow()
    private val dialogs = MutableStateFlow<Dialog?>(null)
    val dialog: StateFlow<Dialog?> = dialogs.asStateFlow()
    private val offers = MutableStateFlow<AppEntry?>(null)
    /** An app using the microphone while nothing records: the window offers to record its call. */
    val callOffer: StateFlow<AppEntry?> = offers.asStateFlow()
    // Ids of apps whose call offer was dismissed; trimmed to the apps still on the microphone each
    // time that list changes.
    private val dismissedCalls = mutableSetOf<String>()
    // The meeting id and the progress text; while it is non-null, summarise refuses to start
    // another.
    private val summaryProgress = MutableStateFlow<Pair<String, String>?>(null)
    /** The meeting whose AI summary is being written, and how far it is. */
    val summarising: StateFlow<Pair<String, String>?> = summaryProgress.asStateFlow()

    /** The stored meetings, newest first. */
    val meetingList: StateFlow<List<Meeting>> = meetings.source().meetings()

    init {
        scope.launch {
            try {
                // The status is read only after the load; a failure in either becomes a notice
                // instead of failing the scope.
                licenses.load()
                licenses.checkLicense()
            } catch (e: Exception) {
                notices.value = "Couldn't read the license: ${e.message}"
            } finally {
                licenseLoaded.complete(Unit)
            }
        }
        // A failed warm-up shows its message as the notice.
        scope.launch { runCatching { meetings.warmUp() }.onFailure { notices.value = it.message } }
        scope.launch {
            // Jobs finished since the queue last ran dry. With queued it gives the progress: a
            // batch of three shows 0, 1 then 2 of 3, and if two more are queued during the third
            // job, the fourth shows 3 of 5.
            var done = 0
            while (true) {
                // The empty check and the count reset hold the same lock as queue(), so no batch
                // can land between them; the wait for the next job happens outside the lock, so
                // queue() can add while the worker waits.
                val job = synchronized(work) {
                    work.tryReceive().getOrNull() ?: run {
                        // The queue ran dry: the count starts again with the next batch.
                        queued.addAndGet(-done)
                        done = 0
                        importing = null
                        null
                    }
                } ?: work.receive()
                // Shows the job about to run; done is how many ran before it in this run.
                importing = ui.AppState.Importing(job.name, done, queued.get())
                try {
                    job.run()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    notices.value = "${job.name}: ${e.message ?: e::class.simpleName}"
                }
                done++
            }
        }
        // Runs only when both are present; a result other than Available, or a version that isn't
        // newer, leaves the status Idle.
        if (checker != null && updater != null) scope.launch {
            val found = checker.check() as? UpdateChecker.Result.Available ?: return@launch
            if (!UpdateChecker.isNewer(found.update.version, checker.currentVersion())) return@launch
            // Installable needs a file in the update and checkUpdatable() returning null;
            // otherwise the offer is made as not installable.
            updates.value = UpdateStatus.Available(found.update, found.update.file != null && updater.checkUpdatable() == null)
        }
        calls?.let { source ->
            scope.launch {
                source.recentMicUsage.collect { apps ->
                    dismissedCalls.retainAll(apps.map { it.id }.toSet())
                    // The first app not dismissed, and only while nothing records; otherwise the
                    // offer is cleared.
                    val app = apps.firstOrNull { it.id !in dismissedCalls }?.takeIf { recording == null }
                    // Attention is asked only when a different app comes up, not each time the
                    // same offer repeats.
                    if (app != null && app != offers.value) attention()
                    offers.value = app
                }
            }
        }
    }

    private fun showState() {
        // An import under way takes precedence over a recording: while both run, state shows
        // Importing.
        states.value = importing ?: if (recording != null) ui.AppState.Recording else ui.AppState.Idle
    }

    /** Queues [media] to import (and transcribe when [transcribe]), and shows the [rejected] names. */
    fun enqueueFiles(media: List<LicenseResult>, transcribe: Boolean, rejected: List<String>) {
        // Replaces the previous list, even with an empty one.
        rejectedNames.value = rejected
        queue(media.map { file ->
            Work(file.name) {
                // The licence is checked when each job runs, after it has been read; a refused job
                // does nothing and the licence dialog opens.
                if (licensed()) {
                    val meeting = meetings.importMedia(file)
                    // Transcription runs inside the same job, so the next import waits for it.
                    if (transcribe) transcribe(meeting.id)
                }
            }
        })
    }

    /** Adds the whole batch at once, so the worker never sees part of it and the progress shows its full size. */
    private fun queue(jobs: List<Work>) = synchronized(work) {
        // The count rises before the jobs are sent, so the first of them already shows the batch's
        // full size.
        queued.addAndGet(jobs.size)
        for (job in jobs) work.trySend(job)
    }

    /** Downloads the speech model the settings name when it is missing, then transcribes [id]. */
    private suspend fun transcribe(id: String) {
        // The model in the settings, else the speech models' default.
        val model = settings.settings.value.model ?: speechModels.defaultModel()
        if (!speechModels.isInstalled(model)) {
            // Progress runs from 0 to 1, and toInt truncates: 0.425 shows 42%.
            speechModels.download(model).collect { notices.value = "Downloading the speech model… ${(it * 100).toInt()}%" }
            // Clears the download notice once the model is in place.
            notices.value = null
        }
        // A null result ends here, with no notice and no call for attention.
        val done = meetings.transcribe(id) ?: return
        if (done.status == Meeting.Status.FAILED) notices.value = "${done.title}: ${done.error}"
        // Attention is asked whether the transcription succeeded or failed.
        attention()
    }

    /** Whether the licence lets the user import (a trial or a licence); otherwise opens the licence dialog. */
    fun shouldFetchLicense(): Boolean = allowed(licenses.statusNow())

    // Only a trial or a licence passes; any other status, null included, opens the licence dialog
    // and returns false.
    private fun allowed(status: LicenseStatus?): Boolean {
        if (status is LicenseStatus.Trial || status is LicenseStatus.Licensed) return true
        dialogs.value = Dialog.LICENSE
        return false
    }

    /** The licence gate once the licence is read. */
    private suspend fun licensed(): Boolean {
        // Waits until the init block has tried to read the licence.
        licenseLoaded.await()
        return allowed(licenses.statusNow())
    }

    /** Imports and transcribes the file File › Import picked. */
    fun importFile(file: LicenseResult) = enqueueFiles(listOf(file), true, emptyList())

    fun startRecording() {
        // One recording at a time; the placeholder set below also blocks a second call.
        if (recording != null) return
        // Marked at once, so a second click can't start another capture.
        recording = RecordingInfo("")
        // An offer to record a call is dropped once a recording starts.
        offers.value = null
        scope.launch {
            val started = try {
                // A refused licence gives null with no notice, since the licence dialog is already
                // open.
                if (!licensed()) null else meetings.startRecording(scope)
            } catch (e: Exception) {
                notices.value = "Couldn't start recording: ${e.message}"
                null
            }
            // Clears the placeholder, so the user can try again.
            if (started == null) {
                recording = null
                return@launch
            }
            // Set before recording is updated, so a stop from then on finds the session.
            session = started
            recording = RecordingInfo(started.meetingId)
            // The preview, the calendar and the watch on the capture all end when the recording stops.
            previewJob = scope.launch {
                // collectLatest drops the previous preview's collection when the live state
                // changes, so lines come only from the current one; any other state leaves the
                // last lines as they are.
                launch {
                    started.liveStates().collectLatest { state ->
                        if (state is LiveState.On) state.preview.utterances.collect { liveLines.value = it }
                    }
                }
                // A failed lookup leaves title null, and the meeting keeps its own name.
                launch { title = runCatching { calendarTitle() }.getOrNull() }
                // The capture ends by itself when its helper is done or fails, as with --record.
                started.readiness().state.first { it.ready || it.error != null }.error?.let { notices.value = it }
                // If the user has already stopped, session is null and this call returns at once.
                stopRecording()
            }
        }
    }

    /** Stops the capture, names the meeting after the calendar event under way, and queues its transcription. */
    fun stopRecording() {
        // Takes the session under the lock, so when both the user and the capture stop, only the
        // first goes on.
        val current = synchronized(this) { session.also { session = null } } ?: return
        scope.launch {
            // Cancelling first ends the preview and the calendar lookup; a lookup not yet finished
            // leaves title null.
            previewJob?.cancel()
            val result = try {
                meetings.stopRecording(current)
            } catch (e: Exception) {
                // A thrown error is handled the same way as a failed result.
                RecordingResult.Failed(e.message ?: "the capture failed")
            }
            // Clears the preview and the recording state whatever the result, so the window
            // returns to idle or importing.
            liveLines.value = emptyList()
            recording = null
            when (result) {
                is RecordingResult.Failed -> notices.value = "Recording failed: ${result.error}"
                is RecordingResult.Succeeded -> {
                    // Renames the meeting only when a calendar title was found; if the update
                    // yields null, the meeting as recorded is used.
                    val meeting = title?.let { t -> meetings.source().update(result.meeting.id) { it.copy(title = t) } } ?: result.meeting
                    // The transcription joins the same queue as imports, under the meeting's final
                    // title.
                    queue(listOf(Work(meeting.title) { transcribe(meeting.id) }))
                }
            }
            // Cleared for the next recording, whatever the result.
            title = null
        }
    }

    /** The title of the calendar event under way, asking for calendar access first if it was never asked. */
    private suspend fun calendarTitle(): String? {
        val calendar = calendar ?: return null
        var access = calendar.checkAccess()
        // Access is requested only when it was never asked; an earlier denial is kept and yields
        // null.
        if (access == PermissionState.NOT_ASKED) access = calendar.requestAccess()
        if (access != PermissionState.GRANTED) return null
        val now = System.currentTimeMillis()
        // Asks for events from now to now and keeps those that aren't all-day and whose span
        // includes now. maxByOrNull on the Boolean prefers one with an online meeting and keeps
        // the first among equals, so a blocked hour and a call that both cover now give the call's
        // title.
        return calendar.getCalendarEvents(now, now).filter { !it.isAllDay && now in it.startMillis..it.endMillis }
            .maxByOrNull { it.hasOnlineMeeting }?.title
    }

    /** Leaves the app that is using the microphone alone until it stops. */
    fun dismissCall() {
        // Remembered until the app leaves the microphone list.
        offers.value?.let { dismissedCalls += it.id }
        offers.value = null
    }

    /** Ticks [item] of meeting [id] done or not, saved with the meeting. */
    fun setDone(id: String, item: String, done: Boolean) {
        // Adds or removes the item in the meeting's done items, depending on done.
        meetings.source().update(id) { it.copy(doneItems = if (done) it.doneItems + item else it.doneItems - item) }
    }

    /**
     * Writes meeting [id]'s AI summary with the settings' tier, else the model the engine picks for this computer,
     * downloading it first when missing; the summary is saved with the meeting.
     */
    fun summarise(id: String) {
        val engine = summarizer ?: return
        // One summary at a time across all meetings: while one runs, a request for any meeting is
        // ignored.
        if (summaryProgress.value != null) return
        // Set before launching, so a quick second call already finds it.
        summaryProgress.value = id to "Starting…"
        scope.launch {
            try {
                if (!licensed()) return@launch
                // The tier in the settings, else the engine's pick for this computer, else an
                // error that becomes the notice.
                val model = SummaryModel.forSettings(settings.settings.value.summaryTier) ?: engine.pick()
                    ?: error("this computer has too little memory for an AI summary")
                // Download progress shows in summarising, with the model's label and the truncated
                // percent.
                if (!engine.isInstalled(model)) engine.download(model).collect {
                    summaryProgress.value = id to "Downloading ${model.label}… ${(it * 100).toInt()}%"
                }
                // A meeting that is gone by now ends the work quietly; finally still clears the
                // progress.
                val meeting = meetings.source().find(id) ?: return@launch
                // A null text from the engine becomes an error and is shown as a notice.
                val text = engine.summarise(meeting, model) { summaryProgress.value = id to "Writing… ${(it * 100).toInt()}%" }
                    ?: error("nothing to summarise: no transcript")
                meetings.source().update(id) { it.copy(summary = text) }
                attention()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notices.value = "AI summary: ${e.message}"
            } finally {
                // Cleared on every exit, including a refused licence and a missing meeting, so the
                // next summary can start.
                summaryProgress.value = null
            }
        }
    }

    /** Downloads and installs the release on offer; the app quits and reopens as the new version. */
    fun installUpdate() {
        // Does nothing unless an update is on offer, it has a file and an installer exists.
        val update = (updates.value as? UpdateStatus.Available)?.update ?: return
        val file = update.file ?: return
        val installer = updater ?: return
        scope.launch {
            try {
                // Each progress report replaces the status, so the window shows the download as it
                // goes.
                installer.downloadRelease(update.version, file) { updates.value = UpdateStatus.Downloading(update.version, it) }
                // With reopen set, the app quits and opens again as the new version.
                installer.install(update.version, reopen = true)
            } catch (e: Exception) {
                // Any failure replaces the status with Failed, which holds until dismissUpdate.
                updates.value = UpdateStatus.Failed(e.message ?: "the update failed")
            }
        }
    }

    /** Puts the update offer or failure away. */
    fun dismissUpdate() {
        updates.value = UpdateStatus.Idle
    }

    fun dismissNotice() {
        notices.value = null
        // Clearing the notice also clears the names of rejected files.
        rejectedNames.value = emptyList()
    }

    // One value holds the open dialog, so opening one replaces any other.
    fun openSettings() { dialogs.value = Dialog.SETTINGS }
    fun openTour() { dialogs.value = Dialog.TOUR }
    fun openLicense() { dialogs.value = Dialog.LICENSE }
    fun closeDialog() { dialogs.value = null }

    /** Where and at what price Murmur is sold. */
    fun licenseInfo(): LicenseInfo? = licenses.purchaseInfo()
}
