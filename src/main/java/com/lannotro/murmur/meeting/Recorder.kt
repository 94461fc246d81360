package com.lannotro.murmur.meeting

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** One capture under way. */
class RecordingSession(val meetingId: String) {
    fun liveStates(): StateFlow<LiveState> = TODO()
    fun readiness(): CaptureReadiness = TODO()
}

/** Runs the capture helper and turns its two tracks into a meeting. */
class Recorder(private val helper: () -> File?) {
    fun start(scope: CoroutineScope, meetingId: String, dir: File): RecordingSession = TODO()
    suspend fun stop(session: RecordingSession): RecordingResult = TODO()
}
