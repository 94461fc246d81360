/*
 * Checks that MacCalendarAccess reads a helper's whole reply when that reply is far longer than a
 * pipe's buffer. The helper is a shell script that cats a prepared JSON file of 3000 events.
 * getCalendarEvents is asked for the window 0 to 10_000, which holds every event.
 */
package com.lannotro.murmur

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MacCalendarAccessTest {
    @Test
    fun readsABusyCalendarLargerThanThePipe(@TempDir dir: File) {
        val reply = File(dir, "events.json").apply {
            // Events are numbered 1 to 3000. Event n starts at n and ends at n + 1, so all of them
            // fall inside the window.
            writeText((1..3000).joinToString(",", """{"events":[""", "]}") { """{"title":"Meeting $it","start":$it,"end":${it + 1}}""" })
        }
        val helper = File(dir, "calendar-helper").apply {
            writeText("#!/bin/sh\ncat '${reply.path}'\n")
            setExecutable(true)
        }
        val events = runBlocking { MacCalendarAccess(helper).getCalendarEvents(0, 10_000) }
        assertEquals(3000, events.size)
        // The last event is checked by title, so a reply cut off at its end would fail here.
        assertEquals("Meeting 3000", events.last().title)
    }
}
