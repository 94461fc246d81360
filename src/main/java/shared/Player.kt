/*
 * Declares the audio playback contract: calls to start, pause, resume, seek or stop a meeting's
 * audio, with progress published as a PlaybackState in a StateFlow.
 */
package shared

import kotlinx.coroutines.flow.StateFlow

/** Plays a meeting's audio. */
interface Player {
    val state: StateFlow<PlaybackState>
    fun play(meetingId: String, audioPath: String, positionMs: Long)
    fun pause()
    fun resume()
    fun seekTo(positionMs: Long)
    fun stop()
}

/**
 * Each state other than Idle names its meeting, so a screen can tell whether the state concerns
 * the meeting it shows.
 */
sealed interface PlaybackState {
    data object Idle : PlaybackState
    data class Loading(val meetingId: String) : PlaybackState
    data class Error(val meetingId: String, val message: String) : PlaybackState
    data class Playing(val meetingId: String, val positionMs: Long, val durationMs: Long, val playing: Boolean) : PlaybackState
}
