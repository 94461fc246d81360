/*
 * Draws the main window's content from the view model's state flows. A banner stack sits at the
 * top, the meeting list on the left and the selected meeting on the right, with any open dialog
 * over them. The selection is local UI state holding a meeting id, resolved against the current
 * list on every recomposition. Buttons call back into the view model, the player or
 * DesktopPlatform, and exports and saves run in a coroutine of the meeting view's scope. Every
 * widget reads its colours from LocalPalette, which MainScreen provides from the theme setting.
 */
package com.lannotro.murmur

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.Dialog
import app.MurmurViewModel
import app.UpdateStatus
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingFormat
import com.lannotro.murmur.meeting.MeetingFormats.HtmlRenderer
import kotlinx.coroutines.launch
import shared.LocalDragActive
import shared.PlaybackState
import shared.Player
import shared.Summarizer
import ui.AppState
import ui.LocalTitleBarHeight
import ui.isDarkTheme

/** The window's content: the work under way, the meetings, and the selected meeting. */
@Composable
fun MainScreen(vm: MurmurViewModel, platform: DesktopPlatform) {
    val settings by vm.settings.settings.collectAsState()
    val meetings by vm.meetingList.collectAsState()
    val dialog by vm.dialog.collectAsState()
    // Holds only the id, so the selection survives the meeting list being replaced with fresh
    // objects.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Falls back to the first meeting when nothing is chosen yet or the chosen meeting is gone.
    // For example, with meetings A and B and a null selectedId, A is shown. An empty list gives
    // null and no meeting view.
    val selected = meetings.firstOrNull { it.id == selectedId } ?: meetings.firstOrNull()
    val dragging = LocalDragActive.current
    // The palette is provided here, so the banners, the list and the dialogs below all take the
    // theme's colours.
    CompositionLocalProvider(LocalPalette provides palette(isDarkTheme(settings.theme))) {
        val colors = LocalPalette.current
        // While files are dragged over the window, an accent border marks it as a drop target. The
        // top padding keeps the content below the macOS title bar.
        Column(
            Modifier.fillMaxSize().background(colors.background)
                .then(if (dragging) Modifier.border(3.dp, colors.accent) else Modifier)
                .padding(top = LocalTitleBarHeight.current),
        ) {
            Banners(vm, platform)
            Row(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.width(300.dp).fillMaxHeight().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    item {
                        val hint = "Drop or paste (" + platform.pasteShortcut + ") audio files"
                        Label(if (dragging) "Drop to import" else hint, Modifier.padding(8.dp), size = 12.sp, bold = dragging,
                            color = if (dragging) colors.accent else colors.text)
                    }
                    if (meetings.isEmpty()) item { Label("No meetings yet.", Modifier.padding(8.dp)) }
                    // Keyed by id, so rows keep their identity when meetings are added or
                    // reordered.
                    items(meetings, key = { it.id }) { meeting ->
                        Column(
                            Modifier.fillMaxWidth()
                                .background(if (meeting == selected) colors.accent.copy(alpha = 0.15f) else colors.background)
                                .clickable { selectedId = meeting.id }.padding(8.dp),
                        ) {
                            Label(meeting.title, bold = true)
                            Label(
                                "${DateFormatter.formatDateTime(meeting.startedAt)} · ${MeetingFormat.formatDuration(meeting.durationMs)} · ${meeting.status}",
                                size = 12.sp,
                            )
                        }
                    }
                }
                Box(Modifier.width(1.dp).fillMaxHeight().background(colors.border))
                selected?.let { MeetingView(it, vm, platform) }
            }
        }
        // At most one dialog shows at a time, and each gets closeDialog to clear it.
        when (dialog) {
            Dialog.SETTINGS -> SettingsDialog(vm.settings, vm.speechModels, platform, vm::closeDialog)
            Dialog.LICENSE -> LicenseDialog(vm.licenses, vm::closeDialog)
            Dialog.TOUR -> TourDialog(vm::closeDialog)
            null -> Unit
        }
    }
}

/** One line each for the update, a call to record, the recording, the queue, and what went wrong. */
@Composable
private fun Banners(vm: MurmurViewModel, platform: DesktopPlatform) {
    // The banners stack in a fixed order: update, call, recording, import, notice. Each shows only
    // while its state has something to report.
    val state by vm.state.collectAsState()
    val appStates by vm.appStates.collectAsState()
    val update by vm.updateStatuses.collectAsState()
    val call by vm.callOffer.collectAsState()
    val live by vm.live.collectAsState()
    val notice by vm.notice.collectAsState()
    val rejected by vm.rejected.collectAsState()
    val bar = Modifier.fillMaxWidth().background(LocalPalette.current.border).padding(horizontal = 12.dp, vertical = 6.dp)
    // Available offers an in-place install only when the update is installable, and a link to
    // download it otherwise. Downloading truncates progress to a whole percent, so 0.427 shows as
    // 42%.
    when (val u = update) {
        is UpdateStatus.Available -> Row(bar, Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Label("Murmur ${u.update.version} is available.")
            if (u.installable) Action("Install and Reopen", primary = true) { vm.installUpdate() }
            else Action("Download…") { platform.openUrl(u.update.url) }
            Action("Later") { vm.dismissUpdate() }
        }
        is UpdateStatus.Downloading -> Label("Downloading Murmur ${u.version}… ${(u.progress * 100).toInt()}%", bar)
        is UpdateStatus.Failed -> Row(bar, Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Label("The update failed: ${u.reason}")
            Action("OK") { vm.dismissUpdate() }
        }
        UpdateStatus.Idle -> Unit
    }
    // A call offer names the app that holds the microphone. Record starts a recording, and Not now
    // dismisses the offer.
    call?.let { app ->
        Row(bar, Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Label("${app.name} is using the microphone.")
            Action("Record", primary = true) { vm.startRecording() }
            Action("Not now") { vm.dismissCall() }
        }
    }
    // Shown whenever a recording is under way, with a Stop button that ends it.
    appStates.recording?.let {
        Column(bar) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Label("● Recording", bold = true)
                Action("Stop") { vm.stopRecording() }
            }
            // Only the last three live transcript lines show, each with its start time. The
            // speaker label is empty when the speaker is unknown.
            for (line in live.takeLast(3)) {
                Label("[${MeetingFormat.formatTime(line.startMs)}] ${line.speaker?.label ?: ""}: ${line.text}", size = 12.sp)
            }
        }
    }
    (state as? AppState.Importing)?.let { Label("Working on ${it.name} (${it.done + 1} of ${it.total})…", bar) }
    // The import line above counts from one, so done 0 with total 3 reads "1 of 3". Notices and
    // rejected file names share one bar and one dismiss button.
    if (notice != null || rejected.isNotEmpty()) {
        Row(bar, Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                notice?.let { Label(it) }
                if (rejected.isNotEmpty()) Label("not supported: " + rejected.joinToString(", "))
            }
            Action("×") { vm.dismissNotice() }
        }
    }
}

/** A meeting: its actions, what plain rules and the AI found in it, its remarks and notes, and its transcript. */
@Composable
private fun MeetingView(meeting: Meeting, vm: MurmurViewModel, platform: DesktopPlatform) {
    val colors = LocalPalette.current
    val scope = rememberCoroutineScope()
    val summarising by vm.summarising.collectAsState()
    val playback by vm.player.state.collectAsState()
    // Summarizer.of runs again only when the meeting object changes.
    val summary = remember(meeting) { Summarizer.of(meeting) }
    // Kept as a lambda, so the document content is rendered fresh on each Export or Copy click
    // rather than on every recomposition.
    val content = { HtmlRenderer.render(meeting, DateFormatter.formatDateTime(meeting.startedAt), summary, DateFormatter::formatDayHeader) }
    // A slash in the title would act as a folder separator in the file name, so "Q1/Q2 review"
    // becomes "Q1-Q2 review".
    val fileName = meeting.title.replace('/', '-')
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Label(meeting.title, size = 20.sp, bold = true)
            Label("${DateFormatter.formatDateTime(meeting.startedAt)} · ${MeetingFormat.formatDuration(meeting.durationMs)} · ${meeting.status}")
        }
        item { meeting.audioPath?.let { PlayerControls(meeting.id, it, playback, vm.player) } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button per format the platform offers. Each export runs in a coroutine
                // launched from the click.
                for (format in platform.exportFormats) {
                    Action("Export ${format.label()}") {
                        scope.launch { platform.exportMeeting("$fileName.${format.extension}", format, content()) }
                    }
                }
                // Copy puts the plain-text rendering of the same content on the clipboard.
                Action("Copy") { platform.copyToClipboard(DocumentExporter.text(content())) }
                // The AI button needs both a summarizer and a transcript. It is disabled while any
                // meeting is being summarised, not just this one.
                if (vm.summarizer != null && meeting.transcript != null) {
                    Action("AI summary", enabled = summarising == null) { vm.summarise(meeting.id) }
                }
            }
        }
        // summarising pairs a meeting id with a status text, and the status shows only under the
        // meeting it belongs to.
        summarising?.takeIf { it.first == meeting.id }?.let { item { Label("AI summary: ${it.second}") } }
        items(meeting.warnings + listOfNotNull(meeting.error)) { Label(it, color = colors.accent) }
        if (meeting.notes.isNotEmpty()) {
            item { Heading("Notes") }
            items(meeting.notes) { Label(it) }
        }
        // A skipped summary shows none of the rule-based findings.
        if (summary != null && !summary.skipped) {
            if (summary.keyPoints.isNotEmpty()) {
                item { Heading("Key points") }
                items(summary.keyPoints) { Label("• ${it.text}") }
            }
            // Each task section gets a heading and one row per task. Ticking a box calls setDone
            // with the meeting id, the task's text and the new value.
            for ((title, tasks) in HtmlRenderer.summarySections(summary, meeting.speakers)) {
                item { Heading(title) }
                items(tasks) { task ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Check(task.done) { vm.setDone(meeting.id, task.text, it) }
                        Label(task.text + (task.dueMs?.let { " (due ${DateFormatter.formatDayHeader(it)})" } ?: ""))
                    }
                }
            }
        }
        // The stored AI summary text shows as one label. Save… writes it to a text file named
        // after the meeting.
        meeting.summary?.let { text ->
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Heading("AI summary (beta)")
                    Action("Save…") { scope.launch { platform.exportText("$fileName summary.txt", text) } }
                }
            }
            item { Label(text) }
        }
        // The heading shows whenever a transcript exists, even one with no utterances. When there
        // is no transcript, orEmpty below makes the list empty.
        meeting.transcript?.let { item { Heading("Transcript") } }
        items(meeting.transcript?.utterances.orEmpty()) { u ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Label(MeetingFormat.formatTime(u.startMs), color = colors.accent)
                // The speaker column is left out where speakerName returns null.
                meeting.speakerName(u)?.let { Label(it, bold = true) }
                Label(u.text)
            }
        }
    }
}

@Composable
private fun Heading(text: String) = Label(text, Modifier.padding(top = 10.dp), size = 16.sp, bold = true)

/** Play, pause and resume, and a bar to click for a position in the audio. */
@Composable
private fun PlayerControls(meetingId: String, audioPath: String, state: PlaybackState, player: Player) {
    val colors = LocalPalette.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The player holds one state for all meetings, so Loading and Playing count only when
        // their meetingId is this meeting's id. Any other state shows Play.
        when {
            state is PlaybackState.Loading && state.meetingId == meetingId -> Label("Loading the audio…")
            state is PlaybackState.Playing && state.meetingId == meetingId -> {
                // The Playing state also covers a paused player; its playing flag picks Pause or
                // Resume.
                Action(if (state.playing) "Pause" else "Resume") { if (state.playing) player.pause() else player.resume() }
                Label("${MeetingFormat.formatTime(state.positionMs)} / ${MeetingFormat.formatTime(state.durationMs)}")
                // A tap seeks to the same fraction of the audio as of the bar's width. For
                // example, x 150 on a 300 pixel bar with 60000 ms of audio seeks to 30000 ms.
                // pointerInput restarts when durationMs changes, so the handler never uses an old
                // duration.
                Box(
                    Modifier.width(300.dp).height(8.dp).background(colors.border)
                        .pointerInput(state.durationMs) { detectTapGestures { player.seekTo((it.x / size.width * state.durationMs).toLong()) } },
                ) {
                    // A zero duration gives an empty bar instead of dividing by zero. A position
                    // of 15000 ms out of 60000 ms fills a quarter of the bar.
                    val fraction = if (state.durationMs > 0) state.positionMs.toFloat() / state.durationMs else 0f
                    Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(colors.accent))
                }
            }
            else -> {
                Action("Play", primary = true) { player.play(meetingId, audioPath, 0) }
                // An error is shown only under the meeting whose audio failed.
                if (state is PlaybackState.Error && state.meetingId == meetingId) Label(state.message, color = colors.accent)
            }
        }
    }
}
