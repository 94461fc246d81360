package com.lannotro.murmur.meeting

import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** The stored meetings, one JSON file each under [dir]. */
class MeetingSource(private val dir: File) {
    fun meetings(): StateFlow<List<Meeting>> = TODO()
    fun all(): List<Meeting> = TODO()
    fun find(id: String): Meeting? = TODO()
    fun add(meeting: Meeting): Meeting = TODO()
    /** Null when the meeting is gone. */
    fun update(id: String, change: (Meeting) -> Meeting): Meeting? = TODO()
    fun prepare() { TODO() }
}
