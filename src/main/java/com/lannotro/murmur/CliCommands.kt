/*
 * Runs each terminal command against the application's services and ends the process with an exit
 * code, so every command returns Nothing. Most commands go through runGuarded. It prints where
 * natives and data live, optionally checks the licence, loads and migrates settings, prepares the
 * meeting store, warms up the meeting service and optionally downloads the speech model. Only then
 * does it run the command's block, exiting 0 or 1. Results go to stdout and progress and
 * diagnostics go to stderr, so stdout can be piped. The mcp and update commands skip runGuarded
 * and handle their own exits.
 */
package com.lannotro.murmur

import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingFormat
import com.lannotro.murmur.meeting.Speaker
import com.lannotro.murmur.meeting.Utterance
import com.lannotro.murmur.meeting.MeetingFormats.HtmlRenderer
import com.lannotro.murmur.meeting.LiveState
import com.lannotro.murmur.meeting.RecordingResult
import com.lannotro.murmur.summary.SummaryModel
import com.lannotro.murmur.updates.UpdateChecker
import com.lannotro.murmur.updates.UpdateException
import com.lannotro.murmur.updates.UpdateInstaller

import shared.LicenseResult
import shared.Natives
import shared.Summarizer

import java.io.File
import sun.misc.Signal

import kotlin.system.exitProcess

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

/**
 * Command-line entry points: each one runs the real services without a window.
 */
object CliCommands {
    /**
     * Transcribe one audio file and print it, front to back.
     */
    fun transcribeCommand(args: List<String>): Nothing {
        // args[0] is the flag, so the path is at index 1. A missing argument, a directory or a
        // path that does not exist all print usage and exit with 2 before any service starts.
        val file = args.getOrNull(1)?.takeIf { File(it).isFile } ?: run {
            System.err.println("usage: Murmur --transcribe <audio file>")
            exitProcess(2)
        }
        // Both the licence check and the speech model are required, because transcribeFile imports
        // the file and then transcribes it.
        runGuarded(checkLicense = true, ensureModel = true) { transcribeFile(file) }
    }

    /**
     * The stored meetings, one per line. Runs without the licence check, because
     * it only reads what is already stored.
     */
    fun listCommand(): Nothing {
        runGuarded(checkLicense = false, ensureModel = false) {
            val service = meetingService()
            // This reads the meetings flow's current value once rather than collecting it. Each
            // stdout line is tab-separated: id, status, formatted duration, title.
            for (meeting in service.source().meetings().value) {
                println("${meeting.id}\t${meeting.status}\t${MeetingFormat.formatDuration(meeting.durationMs)}\t${meeting.title}")
            }
            // The count reads the flow's value a second time. It goes to stderr so that stdout
            // holds only meeting lines.
            System.err.println("${service.source().meetings().value.size} meetings in ${AppDirs.meetingsDir}")
        }
    }

    /**
     * Record a meeting, stop, transcribe it and print what the meeting kept.
     *
     * Without a number of seconds it records until Ctrl-C; with one it stops on
     * its own after that many seconds. The mic and system audio states are
     * printed rather than failed.
     */
    fun recordCommand(args: List<String>): Nothing {
        // A missing or non-numeric second argument gives null, which means recording until Ctrl-C,
        // so "abc" is not an error. Zero or a negative number makes the wait below end at once,
        // because withTimeoutOrNull returns null immediately for a timeout of zero or less.
        val seconds = args.getOrNull(1)?.toLongOrNull()
        val services = AppContext.current
        // The helper is checked before runGuarded, so its absence exits with 3 rather than 1, and
        // it does so before the licence check or any download.
        services.captureHelper() ?: run {
            System.err.println("no capture helper in ${services.resourcesDir() ?: "(no resources dir)"}")
            exitProcess(3)
        }
        runGuarded(checkLicense = true, ensureModel = true) {
            coroutineScope {
                val service = meetingService()
                // The session is started in this coroutineScope, which does not return until every
                // child launched in it has finished.
                val session = service.startRecording(this)
                // Ctrl-C ends the capture rather than the JVM: the helper finishes both tracks and
                // reports done, and the meeting goes on to be stored and transcribed below.
                if (seconds == null) Signal.handle(Signal("INT")) { session.process.outputStream.close() }
                // The Ctrl-C handler is installed only when no timer was given. With a timer,
                // Ctrl-C keeps the JVM's default handling.
                System.err.println(
                    "recording meeting ${session.meetingId}" +
                        (seconds?.let { " for ${it}s" } ?: " (Ctrl-C to stop)"),
                )

                // Print the live transcript as it forms, each utterance once.
                val live = launch {
                    // The set lives outside collectLatest, so it survives a switch to a new live
                    // state. filter(printed::add) keeps only the utterances that add reports as
                    // new, which prevents repeats across emissions.
                    val printed = HashSet<Utterance>()
                    // collectLatest cancels the inner preview collection whenever a new live state
                    // arrives, so only the newest state's preview is followed.
                    session.liveStates().collectLatest { live ->
                        when (live) {
                            LiveState.Off -> Unit
                            LiveState.Unavailable ->
                                System.err.println("live preview: unavailable")
                            is LiveState.On -> {
                                System.err.println("live preview: on")
                                live.preview.utterances.collect { utterances ->
                                    for (utterance in utterances.filter(printed::add)) {
                                        // Every speaker other than YOU is labelled Others.
                                        val who = if (utterance.speaker == Speaker.YOU) "You" else "Others"
                                        System.err.println(
                                            "  live [${MeetingFormat.formatTime(utterance.startMs)}] $who: ${utterance.text}",
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Wait for the timer, or for the capture to report that it is done
                // or failed; then stopRecording below ends it.
                val stop = seconds?.let { it * 1_000L } ?: Long.MAX_VALUE
                // For example, 90 seconds becomes 90000 ms, and no argument waits without limit. A
                // timeout and a ready or error state both carry on to stopRecording, because the
                // null returned on timeout is ignored.
                withTimeoutOrNull(stop) {
                    session.readiness().state.first { it.ready || it.error != null }
                }
                // The live printer must be cancelled first. If the state flow never completes, an
                // uncancelled child would keep coroutineScope from returning, and live lines could
                // also interleave with the final output.
                live.cancel()

                // A failed recording becomes an exception through error. runGuarded catches it,
                // prints "failed: …" and exits with 1.
                val meeting = when (val result = service.stopRecording(session)) {
                    is RecordingResult.Failed -> error(result.error)
                    is RecordingResult.Succeeded -> result.meeting
                }
                // Dividing by 1000.0 gives fractional seconds, for example 61500 ms prints as
                // 61.5s.
                System.err.println("recorded ${meeting.durationMs / 1000.0}s, mic=${meeting.micStatus} system=${meeting.systemStatus}")
                for (note in meeting.warnings) System.err.println("warning: $note")

                // A null result from transcribe is reported by showMeeting as a meeting that
                // disappeared.
                showMeeting(service.transcribe(meeting.id))
            }
        }
    }

    /**
     * Summarise a stored meeting with one of this machine's summary models and
     * save the summary into its record.
     *
     * `--summarise <id> [lite|standard|best]`. Without a tier the settings' tier
     * is used, else the one the engine picks for this computer; a model named
     * explicitly is the one used. The model is downloaded first if it is not
     * already on the machine.
     */
    fun summariseCommand(args: List<String>): Nothing {
        // The id is not checked here. An unknown id fails later, inside runGuarded, with a pointer
        // to --list.
        val id = args.getOrNull(1) ?: run {
            System.err.println("usage: Murmur --summarise <meeting id from --list> [lite|standard|best]")
            exitProcess(2)
        }
        // The speech model is not needed, since the summary uses its own model, but the licence is
        // still checked.
        runGuarded(checkLicense = true, ensureModel = false) {
            val services = AppContext.current
            // A missing engine becomes an exception, so the command prints the resources directory
            // and exits with 1.
            val engine = services.summaryEngine() ?: error(
                "no llama-server in ${services.resourcesDir() ?: "(no resources dir)"}",
            )
            val meeting = meetingService().source().find(id)
                ?: error("no meeting $id (Murmur --list shows the ids)")
            // A third argument is compared with every SummaryModel id, ignoring case. An unknown
            // name fails rather than falling back. Without one, the settings' tier comes first,
            // then the engine's pick, and if both are null the command fails.
            val model = if (args.size >= 3) {
                SummaryModel.all().firstOrNull { it.id.equals(args[2], ignoreCase = true) }
                    ?: error("no model ${args[2]}")
            } else {
                SummaryModel.forSettings(services.settingsStore().settings.value.summaryTier)
                    ?: engine.pick()
                    ?: error("this computer has too little memory for an AI summary")
            }
            // pick() is called again only to report it, so the line shows both the chosen model
            // and the one this computer would get.
            System.err.println("summary model: ${model.id} (${model.label}); picked for this computer: ${engine.pick()?.id ?: "none"}")
            if (!engine.isInstalled(model)) {
                System.err.println("downloading ${model.label} (${model.sizeBytes / 1_000_000} MB)…")
                // The fraction is bucketed into tenths and printed only when the bucket changes,
                // for example 0.37 gives 3 and prints "30%". Starting at -1 makes the first value
                // print.
                var last = -1
                engine.download(model).collect { f ->
                    val percent = (f * 10).toInt()
                    if (percent != last) {
                        last = percent
                        System.err.println("  ${percent * 10}%")
                    }
                }
            }
            val started = System.currentTimeMillis()
            // A null result means the meeting had no transcript to summarise.
            val ai = engine.summarise(meeting, model) {} ?: error("nothing to summarise: no transcript")
            System.err.println("written in ${(System.currentTimeMillis() - started) / 1000} s")
            // The summary is saved through update with copy, so only the summary field changes. A
            // null result means the id no longer exists in the store.
            val updated = meetingService().source().update(id) { it.copy(summary = ai) } ?: error("the meeting disappeared")
            println("# ${updated.title} (${updated.id})")
            for (section in HtmlRenderer.sections(updated)) {
                println("## ${section.heading}")
                for (item in section.items) {
                    // The AI summary section prints its items as plain paragraphs, while every
                    // other section prints bullets.
                    println(if (section.heading == HtmlRenderer.AI_SUMMARY) item.text else "- ${item.text}")
                }
            }
        }
    }

    /**
     * Runs the MCP server over stdin and stdout, then exits.
     */
    fun mcpCommand(): Nothing {
        val services = AppContext.current
        val source = services.meetingService().source()
        // jpackage launchers set this property. A run without it reports "dev".
        val version = System.getProperty("jpackage.app-version") ?: "dev"
        // The access check is a lambda that loads settings afresh each time it is invoked. It
        // therefore reflects the stored autoStart value at that moment rather than at startup.
        // This command skips runGuarded, so it has no licence check or model download.
        McpServer(source, accessCheck = { AppContext.current.settingsStore().load().autoStart }, appVersion = version).serve(
            System.`in`.bufferedReader(),
            System.out.writer(),
        )
        // The process exits with 0 once serve returns.
        exitProcess(0)
    }

    /**
     * Transcribe every meeting still waiting for its transcript and print each.
     */
    fun transcribePendingMeetings(): Nothing =
        runGuarded(checkLicense = true, ensureModel = true) {
            // Meetings are filtered from a single snapshot and transcribed one after another. If
            // showMeeting throws for one meeting, the rest are skipped and the command exits with
            // 1.
            for (meeting in meetingService().source().meetings().value.filter { it.status == Meeting.Status.PENDING }) {
                showMeeting(meetingService().transcribe(meeting.id))
            }
        }

    /**
     * Fetch, verify, install and (by default) reopen the newer release from a
     * terminal.
     */
    fun updateCommand(args: List<String>): Nothing {
        val services = AppContext.current
        val installer = services.updateInstaller()
        val checker = services.updateChecker()
        // Both the installer and the checker must exist. If either is missing, the command exits
        // with 1 without touching the network.
        if (installer == null || checker == null) {
            System.err.println("This copy doesn't update itself (a development run, or not the Mac website build).")
            exitProcess(1)
        }
        // The Int returned by updateFrom becomes the process exit status.
        exitProcess(kotlinx.coroutines.runBlocking { updateFrom(installer, checker, args) })
    }

    private suspend fun updateFrom(installer: UpdateInstaller, checker: UpdateChecker, args: List<String>): Int {
        AppContext.current.settingsStore().load()

        // The previous install's outcome is printed for information only and does not affect the
        // result.
        installer.readResult()?.let { last ->
            System.err.println("last install: ${last.version} ok=${last.ok}${last.reason?.let { " ($it)" } ?: ""}")
        }

        // A non-null reason stops the update with 1 before the feed is read.
        installer.checkUpdatable()?.let { reason ->
            System.err.println("can't update here: $reason")
            return 1
        }

        when (val result = checker.check()) {
            UpdateChecker.Result.Failed -> {
                System.err.println("couldn't read the update feed")
                return 1
            }
            UpdateChecker.Result.UpToDate -> {
                System.err.println("up to date (${checker.currentVersion()})")
                return 0
            }
            is UpdateChecker.Result.Available -> {
                val update = result.update
                // A release without a downloadable file can only be fetched in a browser, so the
                // URL is printed and the command returns 1.
                val file = update.file ?: run {
                    System.err.println("${update.version} is out, but the feed offers only the browser download: ${update.url}")
                    return 1
                }
                try {
                    System.err.println("downloading ${update.version} (${file.size} bytes)")
                    var last = -1
                    // Progress prints when the tens digit changes, for example 37% after 29%
                    // prints, since 3 differs from 2. Because -1 / 10 truncates to 0, values from
                    // 0% to 9% never print, and the first line appears at 10% or above.
                    installer.downloadRelease(update.version, file) { fraction ->
                        val percent = (fraction * 100).toInt()
                        if (percent / 10 != last / 10) {
                            last = percent
                            System.err.println("  $percent%")
                        }
                    }
                    System.err.println("checked: size, SHA-256, signature, team, Gatekeeper; installing")
                    // By default the new copy is reopened; --no-reopen leaves it closed.
                    installer.install(update.version, reopen = "--no-reopen" !in args)
                    return 0
                } catch (e: UpdateException) {
                    System.err.println("refused: ${e.message}")
                    return 1
                }
            }
        }
    }

    /**
     * Checks the licence and fetches the speech model when asked, then runs
     * [block] against the real services. Exits with 0, or with 1 after printing
     * why it failed.
     */
    private fun runGuarded(checkLicense: Boolean = true, ensureModel: Boolean = true, block: suspend () -> Unit): Nothing {
        // runBlocking runs the whole command on the calling thread and yields the exit code.
        val code = kotlinx.coroutines.runBlocking {
            System.err.println("natives: ${Natives.describe() ?: "extracted from jar (not a packaged build)"}")
            System.err.println("data: ${AppDirs.dataDir}")
            try {
                if (checkLicense) ensureLicensed()
                // settings holds the values as loaded, before migrate runs, and the model and
                // language lines are printed from them.
                val settings = AppContext.current.settingsStore().load()
                AppContext.current.settingsStore().migrate()
                // An unset model falls back to the default speech model, and an unset language
                // prints as "auto".
                val model = settings.model ?: AppContext.current.speechModels().defaultModel()
                val language = settings.language ?: "auto"
                System.err.println("model: $model, language: $language")

                // Every runGuarded command, including list, prepares the store and warms up the
                // service before its block runs.
                meetingService().source().prepare()
                meetingService().warmUp()

                if (ensureModel) downloadSpeechModel()
                block()
                0
            } catch (t: Exception) {
                // Only Exception subclasses are caught. A message-less exception prints its class
                // name instead.
                System.err.println("failed: ${t.message ?: t::class.simpleName}")
                1
            }
        }
        exitProcess(code)
    }

    private fun meetingService() = AppContext.current.meetingService()

    /**
     * Both a null meeting and a status other than READY throw. runGuarded turns either into exit
     * 1.
     */
    private fun showMeeting(meeting: Meeting?) {
        val shown = meeting ?: error("the meeting disappeared")
        if (shown.status != Meeting.Status.READY) error("transcription failed: ${shown.error}")
        println("# ${shown.title} (${shown.id})")
        // The labelled run lets a missing or skipped summary jump straight to the transcript
        // lines. In that case the "## Transcript" heading is not printed either.
        run summary@{
            val summary = Summarizer.of(shown) ?: return@summary
            if (summary.skipped) return@summary
            if (summary.keyPoints.isNotEmpty()) {
                println("## Key points")
                for (point in summary.keyPoints) println("- ${point.text}")
            }
            for ((title, tasks) in HtmlRenderer.summarySections(summary, shown.speakers)) {
                println("## $title")
                for (task in tasks) {
                    // A task without a due time prints with no deadline suffix.
                    val deadline = task.dueMs?.let { " (due ${DateFormatter.formatDayHeader(it)})" } ?: ""
                    println("- ${task.text}$deadline")
                }
            }
            println("## Transcript")
        }
        val transcript = shown.transcript
        // Per-voice totals in whole seconds go to stderr. A null transcript or an empty voice list
        // prints nothing, and an unnamed voice shows as "Speaker <id>".
        transcript?.voices?.takeUnless { it.isEmpty() }?.let {
            System.err.println(
                "voices: ${it.joinToString { voice -> "${shown.speakers[voice.id] ?: "Speaker ${voice.id}"} ${voice.durationMs / 1000}s" }}",
            )
        }
        for (utterance in transcript?.utterances.orEmpty()) {
            // An utterance whose speaker has no name is printed without a prefix.
            val who = shown.speakerName(utterance)?.let { "$it: " } ?: ""
            println("[${MeetingFormat.formatTime(utterance.startMs)}] $who${utterance.text}")
        }
        // Notes go to stderr so that stdout holds only the meeting.
        for (note in shown.notes) System.err.println("note: $note")
    }

    private suspend fun downloadSpeechModel() {
        val speechModels = AppContext.current.speechModels()
        // This reads the settings already loaded by runGuarded. The same fallback to the default
        // model applies as when the model line is printed.
        val model = AppContext.current.settingsStore().settings.value.model ?: speechModels.defaultModel()
        if (speechModels.isInstalled(model)) return
        // first throws if the id is missing from models(). runGuarded catches that and exits with
        // 1.
        val speech = speechModels.models().first { it.id == model }
        System.err.println("downloading ${speech.title} ($model, ~${speech.sizeMb} MB)…")
        var last = -1
        // Progress uses the same tenths bucketing as the summary download, printing each step from
        // 0% to 100% once.
        speechModels.download(model).collect { f ->
            val percent = (f * 10).toInt()
            if (percent != last) {
                last = percent
                System.err.println("  ${percent * 10}%")
            }
        }
    }

    private suspend fun transcribeFile(path: String) {
        val file = File(path)
        // The file's absolute path and name are wrapped as the import source, and the imported
        // meeting's id is then transcribed.
        val source = LicenseResult(absolutePath = file.absolutePath, name = file.name)
        val meeting = meetingService().importMedia(source = source)
        showMeeting(meetingService().transcribe(meeting.id))
    }
}
