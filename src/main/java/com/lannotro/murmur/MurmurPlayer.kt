package com.lannotro.murmur

import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import shared.AudioDecoder
import shared.Player
import shared.PlaybackState

/**
 * The desktop [Player]: plays a saved meeting's audio to the speakers.
 *
 * The source is decoded once to a temporary **16 kHz mono 16-bit PCM** file. Playback and seek then
 * stream from that file, reopening the `RandomAccessFile` at the byte offset of the requested
 * position, so seek is instant after the one-time decode.
 *
 * State is published on [state]: [PlaybackState.Loading] while decoding, [PlaybackState.Error] if the
 * file can't be read, then [PlaybackState.Playing] with a position refreshed every [tickMillis].
 * A single [playJob] owns the running playback, so a new play/seek/resume/stop cancels whatever was
 * running, and [playToken] keeps a superseded stream from publishing anything.
 */
class MurmurPlayer(
    private val engineFactory: () -> AudioOutput = { AudioLinePlayer() },
    private val decoder: AudioDecoder = AudioDecoder(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val tickMillis: Long = 100L,
) : Player {

    private val mutableState = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    override val state: StateFlow<PlaybackState> = mutableState.asStateFlow()

    /** A meeting's audio, decoded to [pcm] as [frames] 16-bit mono samples. */
    private class Recording(
        val meetingId: String,
        val audioPath: String,
        val pcm: File,
        val frames: Long,
    )

    /** The last successfully decoded file; null while decoding or after a failed decode. */
    @Volatile private var recording: Recording? = null

    /** The one coroutine currently owning playback, if any — cancelled by play/seek/resume/stop alike. */
    private var playJob: Job? = null

    /** The currently open output device. */
    private var engine: AudioOutput? = null

    /**
     * The frame the current [engine] stream started at; the shown position is this plus the
     * engine's own frame counter.
     */
    @Volatile private var position: Long = 0L

    /** Whether the current stream is playing, i.e. whether the ticker should advance the position. */
    @Volatile private var playing: Boolean = false

    /** Identity token, fresh per stream, marking which stream may still publish state. */
    @Volatile private var playToken: Any? = null

    override fun play(meetingId: String, audioPath: String, positionMs: Long) {
        // Reuse needs both the meeting id and the path to match, so a changed path for the same
        // meeting decodes again.
        val reusable = recording?.takeIf { it.meetingId == meetingId && it.audioPath == audioPath }

        playJob?.cancel()
        playJob = scope.launch {
            // The old device is closed inside the new job, after the previous job was cancelled,
            // so two devices are never opened by one call.
            releaseEngine()
            val rec = reusable ?: decodeToTempFile(meetingId, audioPath) ?: return@launch
            streamPlayback(rec, startPositionMs = positionMs, startPlaying = true)
        }
    }

    override fun pause() {
        val current = mutableState.value as? PlaybackState.Playing ?: return

        playing = false
        engine?.stop()
        mutableState.value = current.copy(positionMs = currentPosition(), playing = false)
    }

    override fun resume() {
        val current = mutableState.value as? PlaybackState.Playing ?: return
        val rec = recording ?: return
        // A stream that reached the end resumes from 0 instead of staying at the end.
        val atEnd = current.positionMs >= current.durationMs
        val out = engine

        // With a device still open, resuming restarts that same output and keeps its frame
        // counter.
        if (!atEnd && out != null) {
            playing = true
            out.start()
            mutableState.value = current.copy(playing = true)
            return
        }

        // Not actively streaming any more (drained out, or no device is open), so this restarts
        // the already decoded recording — from the start if it had finished.
        playJob?.cancel()
        playJob = scope.launch {
            releaseEngine()
            streamPlayback(rec, startPositionMs = if (atEnd) 0L else current.positionMs, startPlaying = true)
        }
    }

    override fun seekTo(positionMs: Long) {
        val current = mutableState.value as? PlaybackState.Playing ?: return
        val rec = recording ?: return
        // A seek keeps the paused or playing state the user had.
        val wasPlaying = current.playing

        // Cancelling [playJob] abandons the old stream; its [playToken] no longer matches, so it
        // can't publish anything after this.
        playJob?.cancel()
        playJob = scope.launch {
            releaseEngine()
            streamPlayback(rec, startPositionMs = positionMs, startPlaying = wasPlaying)
        }
    }

    override fun stop() {
        playJob?.cancel()
        playJob = null
        // Obsoletes any in-flight playback so its ticker can't publish a stale Playing value.
        playToken = null
        playing = false
        releaseEngine()
        mutableState.value = PlaybackState.Idle
    }

    /**
     * Decodes [audioPath] to a fresh temp file, replacing the previous one, and publishes
     * [PlaybackState.Loading] for the wait. Returns null (after publishing [PlaybackState.Error])
     * if the file can't be read, and null when the job was cancelled during the decode.
     */
    private suspend fun decodeToTempFile(meetingId: String, audioPath: String): Recording? {
        mutableState.value = PlaybackState.Loading(meetingId)

        // Only one temp file exists at a time; the previous one is deleted before decoding starts.
        recording?.pcm?.delete()
        recording = null

        val pcm = File.createTempFile("murmur-play-", ".pcm").apply { deleteOnExit() }

        return try {
            var frames = 0L
            pcm.outputStream().buffered(65_536).use { out ->
                decoder.decode(File(audioPath)) { samples ->
                    val bytes = ByteArray(samples.size * 2)

                    for (i in samples.indices) {
                        // Float sample to little-endian signed 16-bit.
                        val s = (samples[i].coerceIn(-1f, 1f) * 32767).toInt()

                        // Low byte first; -1 becomes 0xFF, 0xFF.
                        bytes[2 * i] = s.toByte()
                        bytes[2 * i + 1] = (s shr 8).toByte()
                    }

                    out.write(bytes)
                    frames += samples.size
                }
            }

            val rec = Recording(meetingId, audioPath, pcm, frames)
            // The decode doesn't stop on cancellation: a stop or a newer play meanwhile drops this
            // file, so it neither plays nor replaces the newer play's [recording].
            if (!currentCoroutineContext().isActive) {
                pcm.delete()
                return null
            }
            recording = rec

            rec
        } catch (e: Exception) {
            // A partly written file is removed, so a failed decode leaves nothing behind.
            pcm.delete()

            mutableState.value = PlaybackState.Error(
                meetingId,
                "This meeting's audio can't be played: ${e.message ?: "unreadable file"}.",
            )

            null
        }
    }

    /**
     * Opens the output device at [startPositionMs], publishes [PlaybackState.Playing], and streams
     * PCM from the decoded file until EOF or cancellation. Meant to run as the body of the single
     * current [playJob] — every caller cancels that first.
     *
     * The ticker only reads [position]/[playToken]/[playing] and writes [mutableState] off a copy
     * of what it read.
     */
    private suspend fun streamPlayback(rec: Recording, startPositionMs: Long, startPlaying: Boolean) {
        val rate = 16_000
        // Integer division truncates, e.g. 48010 frames gives 3000 ms.
        val durationMs = rec.frames * 1000 / rate
        // Example: 2500 ms at 16 kHz is 40000 frames, byte offset 80000; a request past the end is
        // clamped to the last frame.
        val startFrame = ((startPositionMs.coerceIn(0, durationMs)) * rate / 1000).coerceAtMost(rec.frames)
        val token = Any()

        // Set before the device opens, so an older stream stops publishing from this point.
        playToken = token

        val out = engineFactory()

        out.open(rate)

        engine = out
        position = startFrame
        playing = startPlaying

        mutableState.value = PlaybackState.Playing(
            meetingId = rec.meetingId,
            positionMs = startFrame * 1000 / rate,
            durationMs = durationMs,
            playing = startPlaying,
        )

        if (startPlaying) out.start()

        // Launched on [scope], not as a child of [playJob], so cancelling the job doesn't stop it;
        // the finally block does.
        val ticker = scope.launch {
            while (isActive) {
                val current = mutableState.value

                if (playToken === token && current is PlaybackState.Playing && playing) {
                    // Only touch the flow while actually advancing; while paused this loop keeps
                    // ticking but publishes nothing.
                    mutableState.value = current.copy(positionMs = minOf(currentPosition(), durationMs))
                }

                // The delay is also where cancellation ends this loop.
                delay(tickMillis)
            }
        }

        try {
            RandomAccessFile(rec.pcm, "r").use { reader ->
                // Two bytes per frame (16-bit), offset from the very start of the file.
                reader.seek(startFrame * 2)

                val chunk = ByteArray(3_200) // ~100ms of 16kHz mono s16 — one engine write's worth

                while (true) {
                    val read = reader.read(chunk)

                    // Zero or -1 (end of file) ends the stream.
                    if (read <= 0) break

                    out.write(chunk, read)

                    // Checked between chunks, so a cancelled or superseded stream stops within one chunk.
                    if (!currentCoroutineContext().isActive || playToken !== token) return
                }
            }

            // Reached only after the whole file was written; an early return skips the drain and
            // the finished state.
            out.drain()

            // Only publish the terminal "finished" state if this stream still owns the view.
            if (playToken !== token) return

            playing = false
            mutableState.value = PlaybackState.Playing(
                meetingId = rec.meetingId,
                positionMs = durationMs,
                durationMs = durationMs,
                playing = false,
            )
        } finally {
            // Runs on every exit, including cancellation and superseded returns, so no ticker
            // outlives its stream.
            ticker.cancel()
        }
    }

    // Example: start frame 40000 plus 8000 played frames gives 48000 * 1000 / 16000 = 3000 ms;
    // with no device, just the start frame.
    private fun currentPosition(): Long =
        (position + (engine?.getFramePosition() ?: 0L)) * 1000 / 16_000

    private fun releaseEngine() {
        engine?.close()
        engine = null
    }
}
