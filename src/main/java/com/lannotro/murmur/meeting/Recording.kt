/*
 * Plain types the recording flow passes around: a live-preview state that is off, unavailable, or
 * on with a flow of utterance lists; how a recording ended, as an error message or the stored
 * meeting; and the capture helper's readiness, held in a StateFlow.
 */
package com.lannotro.murmur.meeting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

sealed interface LiveState {
    data object Off : LiveState
    data object Unavailable : LiveState
    class On(val preview: LivePreview) : LiveState
}

class LivePreview(val utterances: Flow<List<Utterance>>)

sealed interface RecordingResult {
    data class Failed(val error: String) : RecordingResult
    data class Succeeded(val meeting: Meeting) : RecordingResult
}

/** What the capture helper reports: [ready] once the capture is done, [error] when it failed. */
data class CaptureState(val ready: Boolean = false, val error: String? = null)

class CaptureReadiness(val state: StateFlow<CaptureState>)
