/*
 * Answers requests from an AI client about the user's recorded meetings, read from a
 * MeetingSource, over a line-by-line JSON-RPC stream. `serve` reads each line, drops a byte order
 * mark and blank lines, runs `dispatch` inside runBlocking and writes any non-null reply followed
 * by a newline. `dispatch` parses the line, ignores messages without an id and routes by method;
 * tool calls go to `callTool`. `callTool` checks `accessCheck`, loads every meeting sorted newest
 * first, and answers with a text block that holds serialized JSON. Refusals and bad arguments the
 * tool code checks for come back as tool results flagged `isError`, while exceptions become
 * JSON-RPC internal errors.
 */
package com.lannotro.murmur

import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingFormat
import com.lannotro.murmur.meeting.MeetingFormats
import com.lannotro.murmur.meeting.MeetingSource
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import shared.Summarizer
import java.io.BufferedReader
import java.io.Writer
import java.time.format.DateTimeFormatter

/**
 * An MCP server: JSON-RPC 2.0 in, JSON-RPC 2.0 out, one message per line.
 *
 * Nothing here writes to a meeting. The three tools only read, and the server
 * advertises them with a read-only hint.
 */
class McpServer(
    private val meetings: MeetingSource,
    /** Checked per call, so switching access off takes effect at once. */
    private val accessCheck: suspend () -> Boolean,
    private val appVersion: String,
    private val zone: java.time.ZoneId = java.time.ZoneId.systemDefault(),
) {
    /**
     * One parser serves every incoming line; it is only used to build JSON trees, never to decode
     * into classes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Reads one request per line until the reader ends, and writes one
     * response per line.
     */
    fun serve(reader: BufferedReader, writer: Writer) {
        while (true) {
            // readLine returns null at end of stream, which ends `serve` without writing anything
            // more.
            val line = reader.readLine() ?: return

            // Drop a leading byte order mark, which would otherwise break parsing.
            val trimmed = line.removePrefix("\uFEFF")
            // Blank lines get no reply at all, not even a parse error.
            if (trimmed.isBlank()) continue

            // runBlocking holds the reading thread until the request is done, so requests are
            // handled one at a time in arrival order. A null from `dispatch` means a notification,
            // and nothing is written.
            val response = runBlocking { dispatch(trimmed) } ?: continue
            writer.write(response.toString())
            writer.write("\n")
            // Flushing after each reply lets the client see it before the next line is read.
            writer.flush()
        }
    }

    /**
     * Returns null for a notification, which is a message with no id and must
     * not be answered.
     */
    suspend fun dispatch(line: String): JsonObject? {
        // Malformed JSON and valid JSON that is not an object, such as a batch array, both throw
        // here and become a parse error.
        val request = try {
            json.parseToJsonElement(line).jsonObject
        } catch (e: Exception) {
            // Without an id there is no request to address the error to.
            return error(JsonNull, -32700, "Parse error")
        }

        // Only a missing "id" key counts as a notification; an explicit JSON null id still gets a
        // reply.
        val id = request["id"] ?: return null
        // Missing or non-object params become empty, so every lookup below yields null rather than
        // throwing.
        val params = request["params"] as? JsonObject ?: JsonObject(emptyMap())

        // A method that is missing or not a string yields null and falls through to "Method not
        // found".
        return when (request["method"]?.jsonPrimitive?.contentOrNull) {
            "initialize" -> result(id, buildJsonObject {
                // Echo the protocol version the client asked for.
                put("protocolVersion", params["protocolVersion"]?.jsonPrimitive?.contentOrNull ?: "2026-07-28")
                // listChanged is false because the tool list comes from a fixed companion value.
                putJsonObject("capabilities") {
                    putJsonObject("tools") { put("listChanged", false) }
                }
                putJsonObject("serverInfo") {
                    put("name", "murmur")
                    put("version", appVersion)
                }
                put("instructions", """
                    Murmur is the user's private meeting recorder. Its transcripts were made on their computer by speech recognition, so a word can be wrong: quote, and say when you are unsure. Speakers are 'You', 'Others' or names the user gave. Use search_meetings to find what was said, get_meeting to read one.
                """.trimIndent())
            })

            "tools/list" -> result(id, buildJsonObject { put("tools", tools) })

            // A tool that throws, say on an argument of the wrong type, gets an error reply and the
            // server reads on.
            "tools/call" -> try {
                // Refusals from `callTool`, such as access being off, arrive here as normal
                // results with `isError` true, not as JSON-RPC errors.
                result(id, callTool(params))
            } catch (e: Exception) {
                // The reply carries no exception detail, only the fixed message.
                error(id, -32603, "Internal error")
            }

            // Answer with an empty result.
            "ping" -> result(id, JsonObject(emptyMap()))

            else -> error(id, -32601, "Method not found")
        }
    }

    private suspend fun callTool(params: JsonObject): JsonObject {
        val name = params["name"]?.jsonPrimitive?.contentOrNull
        val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())

        // Checked on every call, not once per connection.
        if (!accessCheck()) return toolResult(
            "Murmur has AI assistant access turned off. The user can turn it on in Murmur › Settings › AI assistants.",
            isError = true,
        )

        // The newest-first order set here is the order `list_meetings` returns, and because search
        // stops at its limit, newer meetings' lines win.
        val all = meetings.all().sortedByDescending { it.startedAt }

        return when (name) {
            "list_meetings" -> {
                val query = args.string("query")
                // For example, a limit of 0 becomes 1, 250 becomes 100, and a missing or
                // non-integer value such as 3.5 gives 20.
                val limit = args.int("limit", default = 20, max = 100)
                // Filtering before `take` means the limit counts matching meetings, not all
                // meetings.
                val shown = all.filter { it.matches(query) }.take(limit)
                textResult(buildJsonArray { for (m in shown) add(m.summaryObject()) })
            }

            "search_meetings" -> {
                val query = args.string("query")
                // The query is trimmed first, so whitespace alone is rejected as well.
                if (query.isEmpty()) return toolResult(
                    "Give the words to search for in \"query\".", isError = true
                )
                val limit = args.int("limit", default = 20, max = 100)

                // `count` spans all meetings. With a limit of 2 and three hits in the first
                // meeting, two are added, the inner break leaves that meeting, and the outer check
                // stops the rest.
                val hits = buildJsonArray {
                    var count = 0
                    for (m in all) {
                        for (u in m.transcript?.utterances.orEmpty()) {
                            // This is a plain substring test, so "art" also matches "start".
                            if (!u.text.contains(query, ignoreCase = true)) continue
                            add(buildJsonObject {
                                put("meeting_id", m.id)
                                put("title", m.title)
                                put("date", m.formatDate())
                                put("at", MeetingFormat.formatTime(u.startMs))
                                // The speaker key is left out when `speakerName` gives null.
                                m.speakerName(u)?.let { put("speaker", it) }
                                put("text", u.text)
                            })
                            if (++count >= limit) break
                        }
                        if (count >= limit) break
                    }
                }
                textResult(hits)
            }

            "get_meeting" -> {
                val id = args.string("meeting_id")
                val meeting = all.firstOrNull { it.id == id }
                    ?: return toolResult(
                        "No meeting with that id. Use list_meetings to find one.",
                        isError = true,
                    )
                // Only content exactly "false", from JSON false or the string "false", drops the
                // transcript. Absence or any other primitive keeps it, and an object or array
                // throws, which becomes an internal error.
                val withTranscript = args["include_transcript"]?.jsonPrimitive?.contentOrNull != "false"
                textResult(meeting.detailObject(withTranscript))
            }

            else -> toolResult("Unknown tool: $name", isError = true)
        }
    }

    /**
     * One meeting in full: its summary fields, remarks, notes and, if asked
     * for, its transcript.
     */
    private fun Meeting.detailObject(includeTranscript: Boolean): JsonObject {
        // The rendered content feeds the remarks, notes and transcript below, so the assistant
        // sees the same text the HTML rendering uses.
        val content = MeetingFormats.HtmlRenderer.render(
            this, formatDate = formatDate(),
            summary = Summarizer.of(this),
            formatDay = ::formatDay,
        )

        return buildJsonObject {
            put("meeting", summaryObject())

            // Remarks are omitted when there are none, while "notes" is always present, possibly
            // as an empty array.
            if (content.remarks.isNotEmpty())
                putJsonArray("remarks") { for (r in content.remarks) add(JsonPrimitive(r)) }

            putJsonArray("notes") {
                for (section in content.notes) add(buildJsonObject {
                    put("heading", section.heading)
                    putJsonArray("items") {
                        for (item in section.items) add(buildJsonObject {
                            put("text", item.text)
                            // "done" is omitted when the item carries no done state.
                            item.done?.let { put("done", it) }
                        })
                    }
                })
            }

            if (includeTranscript) {
                putJsonArray("transcript") {
                    for (line in content.transcript) add(buildJsonObject {
                        put("at", line.at)
                        line.speaker?.let { put("speaker", it) }
                        put("text", line.text)
                    })
                }
            }
        }
    }

    /**
     * Used both for each `list_meetings` entry and as the "meeting" field of `get_meeting`.
     */
    private fun Meeting.summaryObject(): JsonObject = buildJsonObject {
        put("meeting_id", id)
        put("title", title)
        put("date", formatDate())
        // Duration is omitted when it is zero or negative.
        if (durationMs > 0) put("duration", MeetingFormat.formatDuration(durationMs))
        put("status", status.name.lowercase())
        // Language appears only when there is a transcript and it has a language.
        transcript?.let { transcript -> transcript.language?.let { put("language", it) } }
    }

    /**
     * Converted in the server's zone. With `startedAt` 1500 in UTC this gives
     * "1970-01-01T00:00:01"; without withNano(0) it would print "00:00:01.5".
     */
    private fun Meeting.formatDate(): String =
        DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(
            java.time.Instant.ofEpochMilli(startedAt).atZone(zone).withNano(0).toLocalDateTime()
        )

    /**
     * Date only in the same zone, for example "1970-01-01"; it is handed to the renderer as
     * `formatDay`.
     */
    private fun formatDay(epochMillis: Long): String =
        java.time.Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate().toString()

    // ---- JSON helpers ----------------------------------------------------------

    private fun result(id: JsonElement, result: JsonElement) = buildJsonObject {
        // The id is echoed exactly as received, number or string, so the client can pair reply and
        // request.
        put("jsonrpc", "2.0")
        put("id", id)
        put("result", result)
    }

    /**
     * Parse errors reach here with a JsonNull id because the request's id could not be read.
     */
    private fun error(id: JsonElement, code: Int, message: String) = buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", id)
        putJsonObject("error") {
            put("code", code)
            put("message", message)
        }
    }

    /**
     * The payload is serialized into one string, so the client receives JSON text inside a single
     * text content block.
     */
    private fun textResult(element: JsonElement, isError: Boolean = false) =
        toolResult(element.toString(), isError)

    private fun toolResult(text: String, isError: Boolean) = buildJsonObject {
        putJsonArray("content") {
            add(buildJsonObject {
                put("type", "text")
                put("text", text)
            })
        }
        // `isError` is always written, as false for normal results.
        put("isError", isError)
    }

    /**
     * Missing keys and JSON null become empty, numbers give their text, and an object or array
     * throws.
     */
    private fun JsonObject.string(key: String): String =
        this[key]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()

    /** Clamped to between 1 and [max]. */
    private fun JsonObject.int(key: String, default: Int, max: Int): Int {
        // intOrNull reads the content, so a string like "5" also counts, while a non-numeric value
        // falls back to the default.
        val n = this[key]?.jsonPrimitive?.intOrNull ?: default
        return n.coerceIn(1, max)
    }

    /**
     * Built once and shared by every server instance; `tools/list` returns it unchanged.
     */
    companion object {
        // The three tools, each with its schema and a read-only hint.
        private val tools = JsonArray(
            listOf(
                tool(
                    name = "list_meetings",
                    description = "The user's meetings, newest first: id, title, date, duration, language.",
                    inputSchema = schema(
                        "query" to property("string", "Only meetings whose title or words contain this."),
                        "limit" to property("integer", "At most this many (default 20)."),
                    ),
                ),
                tool(
                    name = "search_meetings",
                    description = "Every place a word or phrase was said, across all meetings: meeting, time in the recording, speaker, the line.",
                    inputSchema = schema(
                        "query" to property("string", "Words to find (case-insensitive)."),
                        "limit" to property("integer", "At most this many lines (default 20)."),
                        required = listOf("query"),
                    ),
                ),
                tool(
                    name = "get_meeting",
                    description = "One meeting: its key points and action items (with owner, due date and whether done) and, unless told not to, its transcript.",
                    inputSchema = schema(
                        "meeting_id" to property("string", "From list_meetings or search_meetings."),
                        "include_transcript" to property("boolean", "Default true."),
                        required = listOf("meeting_id"),
                    ),
                ),
            )
        )

        /**
         * "required" is left out when empty, as for `list_meetings`.
         */
        private fun schema(
            vararg properties: Pair<String, JsonObject>,
            required: List<String> = emptyList(),
        ): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                for ((key, value) in properties) put(key, value)
            }
            if (required.isNotEmpty()) putJsonArray("required") { for (r in required) add(r) }
        }

        private fun property(type: String, description: String): JsonObject = buildJsonObject {
            put("type", type)
            put("description", description)
        }

        /**
         * Each tool carries readOnlyHint true in its annotations, whatever it is called with.
         */
        private fun tool(name: String, description: String, inputSchema: JsonObject): JsonObject = buildJsonObject {
            put("name", name)
            put("description", description)
            put("inputSchema", inputSchema)
            putJsonObject("annotations") { put("readOnlyHint", true) }
        }
    }
}
