/*
 * Defines the serializable model of a stored meeting: its processing status, per-track outcome,
 * transcript of timed utterances, speaker names, summary and ticked action items. Defaults on the
 * optional fields let JSON that lacks them still decode; speakerName and matches read the
 * transcript for display and search.
 */
package com.lannotro.murmur.meeting

import kotlinx.serialization.Serializable

/** One recorded or imported meeting, as stored under AppDirs.meetingsDir. */
@Serializable
data class Meeting(
    val id: String,
    val title: String,
    val startedAt: Long,
    val durationMs: Long = 0,
    val status: Status = Status.PENDING,
    val micStatus: TrackStatus? = null,
    val systemStatus: TrackStatus? = null,
    val warnings: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
    val error: String? = null,
    val transcript: Transcript? = null,
    /** Speaker names by voice id. */
    val speakers: Map<String, String> = emptyMap(),
    /** The AI summary text. */
    val summary: String? = null,
    /** The audio file the player plays. */
    val audioPath: String? = null,
    /** The action items ticked done, by their text. */
    val doneItems: Set<String> = emptySet(),
) {
    /**
     * MeetingService moves a meeting from PENDING to TRANSCRIBING, then to READY or FAILED.
     */
    enum class Status { PENDING, TRANSCRIBING, READY, FAILED }

    /** How a recorded track came out. */
    enum class TrackStatus { OK, SILENT, FAILED }

    /** The name of who said [utterance], or null where nothing names the speaker. */
    fun speakerName(utterance: Utterance): String? =
        utterance.speaker?.let { speakers[it.name] ?: it.label }

    /** Whether the title or a line of the transcript contains [query]; an empty query matches all. */
    fun matches(query: String): Boolean =
        query.isEmpty() || title.contains(query, ignoreCase = true) ||
            transcript?.utterances.orEmpty().any { it.text.contains(query, ignoreCase = true) }
}

/**
 * voices holds one entry per recorded track with its spoken time; a transcript of a single
 * imported file leaves it empty.
 */
@Serializable
data class Transcript(
    val utterances: List<Utterance>,
    val voices: List<Voice> = emptyList(),
    val language: String? = null,
)

/** A voice heard in the meeting and how long it spoke. */
@Serializable
data class Voice(val id: String, val durationMs: Long)

/**
 * startMs counts from the start of the recording; speaker stays null where the engine's result
 * names none.
 */
@Serializable
data class Utterance(val speaker: Speaker?, val startMs: Long, val text: String)

/** Who spoke in a recording: the microphone is you, the system audio the others. */
enum class Speaker(val label: String) { YOU("You"), OTHERS("Others") }
