package com.lannotro.murmur.meeting

import kotlinx.coroutines.CoroutineScope
import shared.LicenseResult

/** Imports, records and transcribes meetings into the [MeetingSource]. */
class MeetingService(private val source: MeetingSource) {
    fun source(): MeetingSource = source
    suspend fun warmUp() { TODO() }
    suspend fun importMedia(source: LicenseResult): Meeting = TODO()
    /** The meeting READY with its transcript, or FAILED with the reason in error; null when it is gone. */
    suspend fun transcribe(id: String): Meeting? = TODO()
    fun startRecording(scope: CoroutineScope): RecordingSession = TODO()
    suspend fun stopRecording(session: RecordingSession): RecordingResult = TODO()
}
