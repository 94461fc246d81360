/*
 * Answers calendar permission and event queries by running the helper executable with a subcommand
 * and arguments on the IO dispatcher. Each run waits up to a per-call timeout, then parses the
 * last line of the helper's stdout as JSON. runCommand is the one path shared by status, request
 * and events, and the companion turns its JSON into access states or event lists. A launch
 * failure, timeout or unreadable reply becomes DENIED or an empty list.
 */
package com.lannotro.murmur

import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.JsonObject

/**
 * macOS calendar access via a short-lived helper executable.
 *
 * The helper's stdout is read while it runs, and the last line is parsed as a JSON object.
 */
class MacCalendarAccess(private val helper: File) : CalendarPermissions.PermissionChecker {

    override val settingsPath: String =
        "System Settings › Privacy & Security › Calendars"

    override suspend fun checkAccess(): CalendarPermissions.PermissionState =
        runCommand("status", timeoutSeconds = 10)
            ?.let(ResponseParser::parseAccess)
            ?: CalendarPermissions.PermissionState.DENIED

    /**
     * This timeout is much longer than the ten seconds used for status and events, so this call
     * can suspend for over five minutes.
     */
    override suspend fun requestAccess(): CalendarPermissions.PermissionState =
        runCommand("request", timeoutSeconds = 320)
            ?.let(ResponseParser::parseAccess)
            ?: CalendarPermissions.PermissionState.DENIED

    override suspend fun getCalendarEvents(
        startMillis: Long,
        endMillis: Long,
    ): List<CalendarPermissions.CalendarEvent> =
        runCommand("events", startMillis.toString(), endMillis.toString(), timeoutSeconds = 10)
            ?.let(ResponseParser::parseEvents)
            ?: emptyList()

    fun openSettings() {
        // Launch failures are swallowed, and the caller gets no result either way.
        runCatching {
            ProcessBuilder(
                "/usr/bin/open",
                "x-apple.systempreferences:com.apple.preference.security?Privacy_Calendars",
            ).start()
        }
    }

    private suspend fun runCommand(
        vararg arguments: String,
        timeoutSeconds: Long,
    ): JsonObject? =
        withContext(Dispatchers.IO) {
            runCatching {
                val process = ProcessBuilder(listOf(helper.absolutePath) + arguments)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                // Closing stdin at once means the helper sees end of input if it tries to read
                // from it.
                process.outputStream.close()
                // Read on its own thread, so a reply larger than the pipe holds can't stall the helper.
                val output = StringBuilder()
                val reader = thread { output.append(process.inputStream.bufferedReader().readText()) }
                // On timeout the helper is destroyed and null is returned without using any
                // partial output.
                if (!process.waitFor(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS)) {
                    process.destroy()
                    null
                } else {
                    // Joining the reader ensures output holds the full stdout before it is parsed.
                    reader.join()
                    ResponseParser.parseJson(output.toString())
                }
            }.getOrNull()
        }

    companion object ResponseParser {
        fun parseJson(output: String): JsonObject? =
            runCatching {
                // Only the final line counts, so for "log\n{\"access\":\"granted\"}\n" the object
                // is parsed. Empty output leaves one blank line, which fails to parse and gives
                // null, as does JSON that is not an object.
                Json.parseToJsonElement(output.trim().lineSequence().last()).jsonObject
            }.getOrNull()

        /**
         * A missing or unrecognised value, such as "restricted", maps to DENIED.
         */
        fun parseAccess(response: JsonObject): CalendarPermissions.PermissionState =
            when (response["access"]?.jsonPrimitive?.contentOrNull) {
                "granted" -> CalendarPermissions.PermissionState.GRANTED
                "not_asked" -> CalendarPermissions.PermissionState.NOT_ASKED
                else -> CalendarPermissions.PermissionState.DENIED
            }

        /**
         * One event with a missing or non-numeric start or end makes the whole result empty rather
         * than dropping just that event.
         */
        fun parseEvents(response: JsonObject): List<CalendarPermissions.CalendarEvent> =
            runCatching {
                (response["events"]?.jsonArray.orEmpty()).map { event ->
                    val fields = event.jsonObject
                    CalendarPermissions.CalendarEvent(
                        title = fields["title"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        startMillis = fields["start"]!!.jsonPrimitive.long,
                        endMillis = fields["end"]!!.jsonPrimitive.long,
                        isAllDay = fields["allDay"]?.jsonPrimitive?.boolean ?: false,
                        hasOnlineMeeting = fields["online"]?.jsonPrimitive?.boolean ?: false,
                    )
                }
            }.getOrDefault(emptyList())
    }
}
