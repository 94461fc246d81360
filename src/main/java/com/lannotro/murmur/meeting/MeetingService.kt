/*
 * Moves meetings through import, recording and transcription, storing each step in MeetingSource.
 * importMedia and stopRecording add PENDING meetings; transcribe marks one TRANSCRIBING, decodes
 * its audio, runs the speech engine and writes it back READY with a transcript or FAILED with a
 * reason. A recording with separate mic and system tracks is transcribed track by track so each
 * utterance is tagged as you or the others; any other meeting is transcribed from its single audio
 * file. Sample counts are read as 16 per ms.
 */
package com.lannotro.murmur.meeting

import com.lannotro.murmur.SettingsStore
import com.lannotro.murmur.runTool
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import shared.AudioDecoder
import shared.LicenseResult
import speech.SpeechEngine

/** Imports, records and transcribes meetings into the [MeetingSource]. */
class MeetingService(
    private val store: MeetingSource,
    private val models: SpeechModels,
    private val settings: SettingsStore,
    private val recorder: Recorder,
    private val engine: SpeechEngine,
    private val decoder: AudioDecoder = AudioDecoder(),
) {
    fun source(): MeetingSource = store

    /** Fails early, with a reason, when ffmpeg (which decodes every file) can't run. */
    suspend fun warmUp() = withContext(Dispatchers.IO) {
        check(runTool(listOf("ffmpeg", "-version"), 30).first == 0) { "ffmpeg is not installed; Murmur needs it to read audio" }
    }

    /** A PENDING meeting holding its own copy of the file's audio. */
    suspend fun importMedia(source: LicenseResult): Meeting = withContext(Dispatchers.IO) {
        // The copy sits in the meeting's own folder, so the meeting keeps its audio wherever the
        // original goes; an existing copy is overwritten.
        val id = newId()
        val copy = File(store.folderOf(id), source.name)
        File(source.absolutePath).copyTo(copy, overwrite = true)
        store.add(
            Meeting(
                id = id,
                title = File(source.name).nameWithoutExtension,
                startedAt = System.currentTimeMillis(),
                audioPath = copy.absolutePath,
            ),
        )
    }

    /** The meeting READY with its transcript, or FAILED with the reason in error; null when it is gone. */
    suspend fun transcribe(id: String): Meeting? = withContext(Dispatchers.IO) {
        // Clearing error first means a retried meeting shows no stale reason; update returns null
        // for a deleted meeting, which ends the call.
        val meeting = store.update(id) { it.copy(status = Meeting.Status.TRANSCRIBING, error = null) }
            ?: return@withContext null
        try {
            val state = settings.settings.value
            val model = models.fileOf(state.model ?: models.defaultModel())
            val folder = store.folderOf(id)
            val mic = File(folder, "mic.wav")
            val system = File(folder, "system.wav")
            if (mic.isFile && system.isFile) {
                // A recording: the microphone is you, the system audio the others.
                val you = decoder.decodeAll(mic)
                val others = decoder.decodeAll(system)
                // Each track is transcribed alone and tagged, then the two lists are merged by
                // startMs below.
                val utterances = engine.transcribe(you, model, state.language).map { it.copy(speaker = Speaker.YOU) } +
                    engine.transcribe(others, model, state.language).map { it.copy(speaker = Speaker.OTHERS) }
                // durationMs takes the longer track: 960,000 samples / 16 = 60,000 ms. The
                // speakers map starts as YOU → "You" and OTHERS → "Others".
                store.update(id) {
                    it.copy(
                        status = Meeting.Status.READY,
                        durationMs = maxOf(you.size, others.size) / SAMPLES_PER_MS,
                        transcript = Transcript(
                            utterances.sortedBy { u -> u.startMs },
                            listOf(Voice(Speaker.YOU.name, spokenMs(you)), Voice(Speaker.OTHERS.name, spokenMs(others))),
                            state.language,
                        ),
                        speakers = Speaker.entries.associate { s -> s.name to s.label },
                    )
                }
            } else {
                val samples = decoder.decodeAll(File(meeting.audioPath ?: error("the meeting has no audio")))
                store.update(id) {
                    it.copy(
                        status = Meeting.Status.READY,
                        durationMs = samples.size / SAMPLES_PER_MS,
                        transcript = Transcript(engine.transcribe(samples, model, state.language), language = state.language),
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure, including a missing audioPath, ends FAILED; the exception's class name
            // stands in when it has no message.
            store.update(id) { it.copy(status = Meeting.Status.FAILED, error = e.message ?: e::class.simpleName) }
        }
    }

    /** Starts capturing into a new meeting's folder. */
    fun startRecording(scope: CoroutineScope): RecordingSession {
        val id = newId()
        // Only the folder exists now; the meeting is stored by stopRecording once the capture
        // succeeds.
        return recorder.start(scope, id, store.folderOf(id))
    }

    /** Ends the capture; a meeting that came out of it is stored, waiting for its transcript. */
    suspend fun stopRecording(session: RecordingSession): RecordingResult =
        recorder.stop(session).also { if (it is RecordingResult.Succeeded) store.add(it.meeting) }

    private fun newId() = UUID.randomUUID().toString().substring(0, 8)

    /** How long [samples] hold sound louder than a quiet room, in 20 ms frames. */
    private fun spokenMs(samples: FloatArray): Long =
        (0 until samples.size / FRAME).count { f ->
            var energy = 0.0
            // Samples short of a whole frame at the end are ignored: 1,000 samples make 3 frames
            // of 320.
            for (i in f * FRAME until (f + 1) * FRAME) energy += samples[i] * samples[i]
            // A frame of constant 0.02 has mean square 0.0004 > 1e-4, so it adds 20 ms.
            energy / FRAME > SPEECH_ENERGY
        } * 20L

    private companion object {
        /**
         * 16 samples per ms is 16 kHz audio, so 320 samples make one 20 ms frame.
         */
        const val SAMPLES_PER_MS = 16L
        const val FRAME = 320
        /** Mean square of a frame above which it counts as speech (about -40 dBFS). */
        const val SPEECH_ENERGY = 1e-4
    }
}
