/*
 * Drives an external capture helper through one recording and turns its output into a Meeting.
 * start launches the process, a reader coroutine that turns its stdout reports into CaptureState,
 * and, when the speech model file exists, a live preview that transcribes both tracks every two
 * seconds. stop must follow start on the same session: it ends the preview, closes the helper's
 * stdin, waits for the process and both coroutines, then measures each track, flags silent or
 * failed ones, and mixes those holding audio into audio.wav with ffmpeg. RecordingSession carries
 * the process and the flows callers read.
 */
package com.lannotro.murmur.meeting

import com.lannotro.murmur.DateFormatter
import com.lannotro.murmur.runTool
import java.io.File
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import model.AppState
import shared.AudioDecoder
import speech.SpeechEngine

/** One capture under way: the helper's process and what it has reported. */
class RecordingSession internal constructor(
    val meetingId: String,
    internal val dir: File,
    internal val process: Process,
    internal val startedAt: Long,
) {
    /**
     * live goes Off → On or Unavailable in start, may drop to Unavailable if the preview fails,
     * and returns to Off in stop.
     */
    internal val live = MutableStateFlow<LiveState>(LiveState.Off)
    internal val capture = MutableStateFlow(CaptureState())
    internal lateinit var reader: Job
    internal var preview: Job? = null

    fun liveStates(): StateFlow<LiveState> = live.asStateFlow()
    fun readiness(): CaptureReadiness = CaptureReadiness(capture.asStateFlow())
}

/**
 * Runs the capture helper and turns its two tracks into a meeting.
 *
 * The helper runs as `murmur-capture MIC.wav SYSTEM.wav`, writes both tracks as 16 kHz mono WAV,
 * reports on stdout one JSON object a line (`{"event":"started"}`, `{"event":"done"}` or
 * `{"event":"error","message":…}`) and finishes when its stdin closes.
 */
class Recorder(
    private val helper: () -> File?,
    private val models: SpeechModels,
    private val settings: () -> AppState,
    private val engine: SpeechEngine,
    private val decoder: AudioDecoder = AudioDecoder(),
) {
    fun start(scope: CoroutineScope, meetingId: String, dir: File): RecordingSession {
        // A missing helper throws before any process starts; the helper's stderr goes to this
        // process's own.
        val executable = helper() ?: error("no capture helper")
        val process = ProcessBuilder(executable.path, File(dir, MIC).path, File(dir, SYSTEM).path)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val session = RecordingSession(meetingId, dir, process, System.currentTimeMillis())
        session.reader = scope.launch(Dispatchers.IO) { readReports(session) }
        // The preview needs the speech model, which may not be on this machine yet.
        val model = models.fileOf(settings().model ?: models.defaultModel()).takeIf { it.isFile }
        session.live.value = if (model == null) {
            LiveState.Unavailable
        } else {
            val utterances = MutableStateFlow(emptyList<Utterance>())
            session.preview = scope.launch(Dispatchers.IO) { preview(session, model, utterances) }
            LiveState.On(LivePreview(utterances))
        }
        return session
    }

    suspend fun stop(session: RecordingSession): RecordingResult {
        // The preview is cancelled before the helper is told to stop, and reader is joined after
        // the process exits, so capture holds its final report below.
        session.preview?.cancel()
        // Closing its stdin tells the helper to finish both files and end.
        runInterruptible(Dispatchers.IO) {
            session.process.outputStream.close()
            session.process.waitFor()
        }
        session.reader.join()
        // A pass already under way is waited for, so nothing reads the tracks after this.
        session.preview?.join()
        session.live.value = LiveState.Off
        session.capture.value.error?.let { return RecordingResult.Failed(it) }

        val tracks = listOf(File(session.dir, MIC), File(session.dir, SYSTEM))
        val levels = runInterruptible(Dispatchers.IO) { tracks.map(::measure) }
        // Only both tracks empty fails the recording; one missing track still gives a meeting,
        // with that track marked FAILED.
        if (levels.all { it == null }) return RecordingResult.Failed("the capture helper wrote no audio")
        val (micStatus, systemStatus) = levels.map { level ->
            when {
                level == null -> Meeting.TrackStatus.FAILED
                // A track with RMS under 0.001 is SILENT: a constant 0.0005 hum counts as silent,
                // 0.01 as OK.
                level.second < SILENCE_RMS -> Meeting.TrackStatus.SILENT
                else -> Meeting.TrackStatus.OK
            }
        }
        val warnings = listOfNotNull(
            when (micStatus) {
                Meeting.TrackStatus.FAILED -> "The microphone could not be recorded."
                Meeting.TrackStatus.SILENT -> "The microphone was silent: check the input device and Murmur's microphone permission."
                Meeting.TrackStatus.OK -> null
            },
            when (systemStatus) {
                Meeting.TrackStatus.FAILED -> "The system audio could not be recorded."
                Meeting.TrackStatus.SILENT -> "The system audio was silent: nothing played, or Murmur may not record this computer's sound."
                Meeting.TrackStatus.OK -> null
            },
        )

        // One file with both tracks, for the player.
        val recorded = tracks.filterIndexed { i, _ -> levels[i] != null }
        // Only tracks with audio are mixed: with the mic missing, amix runs with inputs=1 on the
        // system track alone.
        val audio = File(session.dir, "audio.wav")
        val (code, output) = runInterruptible(Dispatchers.IO) {
            runTool(
                listOf("ffmpeg", "-nostdin", "-v", "error", "-y") + recorded.flatMap { listOf("-i", it.path) } +
                    listOf("-filter_complex", "amix=inputs=${recorded.size}:duration=longest", audio.path),
                600,
            )
        }
        if (code != 0) return RecordingResult.Failed("could not mix the tracks: ${output.trim()}")

        // durationMs follows the longest track: 1,440,000 samples / 16 = 90,000 ms.
        return RecordingResult.Succeeded(
            Meeting(
                id = session.meetingId,
                title = "Meeting ${DateFormatter.formatDateTime(session.startedAt)}",
                startedAt = session.startedAt,
                durationMs = levels.maxOf { it?.first ?: 0 } / SAMPLES_PER_MS,
                micStatus = micStatus,
                systemStatus = systemStatus,
                warnings = warnings,
                audioPath = audio.path,
            ),
        )
    }

    /** Turns the helper's reports into the session's capture state, until its stdout ends. */
    private fun readReports(session: RecordingSession) {
        // Each report replaces the whole state, so whichever of done or error comes last wins;
        // other events, such as started, change nothing.
        session.process.inputStream.bufferedReader().forEachLine { line ->
            val report = Json.parseToJsonElement(line).jsonObject
            when (report["event"]?.jsonPrimitive?.content) {
                "done" -> session.capture.value = CaptureState(ready = true)
                "error" -> session.capture.value = CaptureState(error = report["message"]?.jsonPrimitive?.content ?: "the capture failed")
            }
        }
        val state = session.capture.value
        // Stdout closing without done or error means the helper quit early; waitFor then gives its
        // exit code for the message.
        if (!state.ready && state.error == null) {
            session.capture.value = CaptureState(error = "the capture helper ended without finishing (exit ${session.process.waitFor()})")
        }
    }

    /**
     * Every few seconds transcribes what each track recorded since its last settled utterance, and
     * publishes all utterances so far in time order. A failing preview leaves the recording running.
     */
    private suspend fun preview(session: RecordingSession, model: File, utterances: MutableStateFlow<List<Utterance>>) {
        // from is the sample offset the next pass decodes from; settled holds finished utterances,
        // latest the one that may still be growing.
        class Track(val file: File, val speaker: Speaker) {
            var from = 0L
            var settled = emptyList<Utterance>()
            var latest = emptyList<Utterance>()
        }
        val tracks = listOf(Track(File(session.dir, MIC), Speaker.YOU), Track(File(session.dir, SYSTEM), Speaker.OTHERS))
        try {
            // The tracks are heard side by side, so each keeps up with its own audio.
            coroutineScope {
                // If transcription throws in either track's loop, coroutineScope cancels the other
                // too and the catch below ends the preview.
                for (track in tracks) launch {
                    while (true) {
                        delay(PREVIEW_EVERY_MS)
                        // Until ffmpeg has flushed its first block, a track may not be readable yet.
                        val samples = runCatching { decoder.decodeAll(track.file, track.from) }.getOrNull() ?: continue
                        // A pass waits for at least a second of new audio: 16 × 1000 = 16,000
                        // samples.
                        if (samples.size < SAMPLES_PER_MS * 1000) continue
                        // startMs is shifted by the decode offset: from = 32,000 samples adds
                        // 2,000 ms.
                        val heard = runInterruptible { engine.transcribe(samples, model, settings().language) }
                            .map { it.copy(speaker = track.speaker, startMs = it.startMs + track.from / SAMPLES_PER_MS) }
                        // The last utterance may be cut off where the recording stands, so the next
                        // pass starts at it again; without one, the last two seconds are heard again.
                        synchronized(tracks) {
                            track.settled += heard.dropLast(1)
                            track.latest = heard.takeLast(1)
                            // With utterances, from moves to the last one's start in samples; with
                            // none it keeps the final 2 s: 80,000 samples from 0 give from =
                            // 48,000, while a pass under 32,000 samples leaves from unchanged.
                            track.from = heard.lastOrNull()?.let { it.startMs * SAMPLES_PER_MS }
                                ?: maxOf(track.from, track.from + samples.size - SAMPLES_PER_MS * 2000)
                            // Both track loops write here, hence the lock on tracks around
                            // updating and publishing every track's lists.
                            utterances.value = tracks.flatMap { it.settled + it.latest }.sortedBy { it.startMs }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Cancellation from stop is rethrown; any other failure only marks the preview
            // Unavailable while the capture carries on.
            if (e is CancellationException) throw e
            session.live.value = LiveState.Unavailable
        }
    }

    /** The track's length in samples and its RMS level, or null when it holds no audio. */
    private fun measure(file: File): Pair<Long, Double>? {
        var count = 0L
        var squares = 0.0
        // A decode that fails partway still counts the samples read before the failure; only zero
        // samples gives null.
        runCatching { decoder.decode(file) { chunk -> for (s in chunk) squares += s * s; count += chunk.size } }
        // For example, 16,000 samples of constant 0.01 give squares 1.6 and sqrt(1.6 / 16,000) =
        // 0.01.
        return if (count == 0L) null else count to sqrt(squares / count)
    }

    private companion object {
        const val MIC = "mic.wav"
        const val SYSTEM = "system.wav"
        const val SAMPLES_PER_MS = 16L
        const val PREVIEW_EVERY_MS = 2000L
        /** About -60 dBFS: quieter than any open microphone or playing sound. */
        const val SILENCE_RMS = 0.001
    }
}
