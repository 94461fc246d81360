package com.lannotro.murmur

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import model.AppEntry
import model.AppSource

/**
 * AppSource backed by a long-running helper process that emits one JSON line
 * each time microphone usage changes. The helper runs until the flow is cancelled.
 */
class MicUsageMonitor(private val binaryFile: File) : AppSource {

    // Idle until a UI subscribes; restart the watcher if the stream ends —
    // bounded so a dead helper can't spin forever.
    override val recentMicUsage: Flow<List<AppEntry>> = flow {
        var restarts = 0
        // At most four helper runs; after the fourth ends, the flow completes and the empty list
        // stays the last value.
        while (restarts < 4) {
            emitAll(watchMicEvents())
            emit(emptyList()) // helper gone → clear stale apps, recover rather than get stuck
            delay(10_000)
            restarts++
        }
    }
        .distinctUntilChanged()

    private fun watchMicEvents(): Flow<List<AppEntry>> = callbackFlow {
        val process = ProcessBuilder(binaryFile.absolutePath)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()

        // forEachLine blocks, so reading runs on IO; runCatching stops a read error, such as the
        // stream closing on destroy, from skipping channel.close().
        launch(Dispatchers.IO) {
            runCatching {
                process.inputStream.bufferedReader().forEachLine { line ->
                    parseAppsFromEvent(line)?.let { trySend(it) }
                }
            }
            channel.close() // stream ended → caller restarts the helper after a delay
        }

        // Runs on cancellation and after channel.close(), so each helper is stopped before the
        // next run starts.
        awaitClose { process.destroy() }
    }

    companion object {
        /**
         * Null for malformed JSON, non-"mic" events or a missing "apps" array, because runCatching
         * catches the !! throw; a missing id or name becomes "".
         */
        fun parseAppsFromEvent(line: String): List<AppEntry>? = runCatching {
            val json = Json.parseToJsonElement(line).jsonObject
            if (json["event"]?.jsonPrimitive?.contentOrNull != "mic") return@runCatching null
            json["apps"]!!.jsonArray.map { el ->
                val obj = el.jsonObject
                AppEntry(
                    id = obj["id"]?.jsonPrimitive?.contentOrNull ?: "",
                    name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            }
        }.getOrNull()
    }
}
