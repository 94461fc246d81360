/*
 * Runs the command line in a child JVM for --list and --mcp against a temp data dir. store writes
 * one READY meeting through MeetingSource. The MCP tests send JSON-RPC lines on stdin and read one
 * reply per line from stdout. The autoStart flag in settings.json decides whether the tools answer
 * or report that access is turned off. The last test feeds stdin step by step, so a meeting can be
 * stored while the server is already running.
 */
package com.lannotro.murmur

import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingSource
import com.lannotro.murmur.meeting.Speaker
import com.lannotro.murmur.meeting.Transcript
import com.lannotro.murmur.meeting.Utterance
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MeetingCommandsTest {
    /**
     * A duration of 125_000 ms lists as "2:05". startedAt is set in the system zone, so "by
     * Friday" in the transcript resolves from Wednesday 11 March to 2026-03-13.
     */
    private fun store(dir: File) = MeetingSource(File(dir, "meetings")).add(Meeting(
        id = "m1", title = "Launch sync", durationMs = 125_000, status = Meeting.Status.READY,
        // Wednesday 11 March 2026.
        startedAt = LocalDateTime.of(2026, 3, 11, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        transcript = Transcript(listOf(Utterance(Speaker.YOU, 4_000, "We decided to ship on Monday. I'll send the notes by Friday."))),
        doneItems = setOf("I'll send the notes by Friday."),
    ))

    @Test
    fun listsStoredMeetings(@TempDir dir: File) {
        // With nothing stored, stdout stays empty and the count goes only to stderr.
        val empty = runMurmur(dir, "--list")
        assertEquals(0, empty.exit)
        assertEquals("", empty.out)
        assertTrue(empty.err.contains("0 meetings in ${File(dir, "meetings")}"), empty.err)
        store(dir)
        val one = runMurmur(dir, "--list")
        // One line per meeting, tab-separated: id, status, duration, title.
        assertEquals("m1\tREADY\t2:05\tLaunch sync\n", one.out)
        assertTrue(one.err.contains("1 meetings in"), one.err)
    }

    /**
     * args is spliced in as raw JSON, so a test can pass a non-string query.
     */
    private fun call(id: Int, name: String, args: String) =
        """{"jsonrpc":"2.0","id":$id,"method":"tools/call","params":{"name":"$name","arguments":$args}}"""

    @Test
    fun mcpSession(@TempDir dir: File) {
        store(dir)
        // Ten lines give nine replies. The initialized notification gets none, and "{oops" still
        // gets a parse-error reply.
        val input = listOf(
            """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-06-18"}}""",
            """{"jsonrpc":"2.0","method":"notifications/initialized"}""",
            """{"jsonrpc":"2.0","id":2,"method":"tools/list"}""",
            call(3, "list_meetings", """{"query":"launch"}"""),
            call(4, "search_meetings", """{"query":"notes"}"""),
            call(5, "get_meeting", """{"meeting_id":"m1"}"""),
            call(6, "get_meeting", """{"meeting_id":"m1","include_transcript":false}"""),
            call(7, "list_meetings", """{"query":{}}"""),
            """{"jsonrpc":"2.0","id":8,"method":"ping"}""",
            "{oops",
        ).joinToString("\n", postfix = "\n")
        // Each call starts a new process, so a change to settings.json takes effect on the next
        // session. A non-zero exit fails the test and shows stderr.
        fun session(): List<String> = runMurmur(dir, "--mcp", input = input).also { assertEquals(0, it.exit, it.err) }
            .out.lines().filter { it.isNotEmpty() }
        fun JsonObject.text() = this["result"]!!.jsonObject["content"].toString()

        val off = session().map { Json.parseToJsonElement(it).jsonObject }
        assertEquals(9, off.size)
        // Without a settings file, replies 2 to 5 (the tool calls with ids 3 to 6) all say access
        // is turned off.
        for (reply in off.subList(2, 6)) assertTrue(reply.text().contains("access turned off"), reply.toString())

        File(dir, "settings.json").writeText("""{"autoStart": true}""")
        val on = session()
        assertEquals(9, on.size)
        assertTrue(on[0].contains(""""protocolVersion":"2025-06-18""""))
        assertTrue(on[1].contains("search_meetings") && on[1].contains("get_meeting"))
        // Tool results carry their JSON as text inside a string, hence the escaped quotes.
        assertTrue(on[2].contains("""\"meeting_id\":\"m1\"""") && on[2].contains("""\"duration\":\"2:05\""""))
        assertTrue(on[3].contains("""\"at\":\"0:04\",\"speaker\":\"You\""""), on[3])
        // The item is done because its text is in doneItems, and its due date is the resolved
        // Friday.
        val item = """{\"heading\":\"Action items for You\",\"items\":[{\"text\":\"I'll send the notes by Friday. (due 2026-03-13)\",\"done\":true}]}"""
        assertTrue(on[4].contains("""{\"text\":\"We decided to ship on Monday.\"}""") && on[4].contains(item), on[4])
        assertTrue(on[4].contains("transcript"))
        assertTrue(on[5].contains(item) && !on[5].contains("transcript"), on[5])
        // A query that is an object and not a string fails inside the tool and gets -32603.
        assertEquals("""{"jsonrpc":"2.0","id":7,"error":{"code":-32603,"message":"Internal error"}}""", on[6])
        assertEquals("""{"jsonrpc":"2.0","id":8,"result":{}}""", on[7])
        // A line that can't be parsed has no id to echo, so the reply's id is null.
        assertEquals("""{"jsonrpc":"2.0","id":null,"error":{"code":-32700,"message":"Parse error"}}""", on[8])
    }

    @Test
    fun mcpSeesMeetingsStoredAfterItStarted(@TempDir dir: File) {
        File(dir, "settings.json").writeText("""{"autoStart": true}""")
        // The session waits for the reply to id 1 before storing, so the server has started and
        // answered while no meeting existed yet.
        val run = runMurmur(dir, "--mcp") { process, out, _ ->
            val input = process.outputStream.writer()
            input.write(call(1, "list_meetings", "{}") + "\n")
            input.flush()
            out.waitFor("\"id\":1")
            // Another process, such as --transcribe or the window, stores a meeting while the server runs.
            store(dir)
            input.write(call(2, "list_meetings", "{}") + "\n" + call(3, "get_meeting", """{"meeting_id":"m1"}""") + "\n")
            input.flush()
        }
        // When talk returns, runMurmur closes stdin, which ends the session.
        val replies = run.out.lines().filter { it.isNotEmpty() }
        assertEquals(3, replies.size, run.err)
        // The first list is empty, and the later calls see the meeting stored after startup.
        assertTrue(replies[0].contains("[]"), replies[0])
        assertTrue(replies[1].contains("""\"meeting_id\":\"m1\""""), replies[1])
        assertTrue(replies[2].contains("We decided to ship on Monday."), replies[2])
    }
}
