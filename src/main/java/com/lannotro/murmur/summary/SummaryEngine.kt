/*
 * Produces a meeting summary by running a local llama-server process with a chosen model and
 * querying its OpenAI-style chat endpoint. summarise formats the transcript as one line per
 * utterance and starts the server on a free loopback port. It polls /health until the model is
 * loaded, posts one chat request with a fixed instruction, returns the trimmed reply, and always
 * stops the process afterwards. pick chooses the model tier from physical memory. Model files are
 * fetched with the shared downloadFile, which uses each model's known size for progress.
 */
package com.lannotro.murmur.summary

import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.downloadFile
import java.io.File
import java.io.IOException
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Writes AI summaries with llama-server from [server], the model files kept in [dir] and
 * downloaded from [modelsUrl].
 */
class SummaryEngine(private val server: File, private val dir: File, private val modelsUrl: String) {
    /**
     * One client serves both the health polls and the chat request.
     */
    private val http = HttpClient.newHttpClient()

    /** The largest model this computer's memory runs, or null. */
    fun pick(): SummaryModel? {
        // The com.sun.management cast exposes the machine's total physical memory, not the JVM
        // heap.
        val memory = (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean)
            .totalMemorySize
        // Models are listed smallest first, so lastOrNull takes the largest that fits: 12 GB of
        // memory gives STANDARD because BEST needs 16 GB, and under 4 GB gives null.
        return SummaryModel.all().lastOrNull { it.memoryBytes <= memory }
    }

    fun isInstalled(model: SummaryModel): Boolean = fileOf(model).isFile

    /** Progress from 0 to 1. The file takes its name only once it has fully arrived. */
    fun download(model: SummaryModel): Flow<Float> =
        downloadFile("${modelsUrl.trimEnd('/')}/${model.path}", fileOf(model), model.sizeBytes)

    /** Null without a transcript. */
    suspend fun summarise(meeting: Meeting, model: SummaryModel, onProgress: (Float) -> Unit): String? {
        // The ifEmpty block returns from summarise, so an empty utterance list also yields null,
        // before any server starts.
        val utterances = meeting.transcript?.utterances.orEmpty().ifEmpty { return null }
        // Each line reads "<name>: <text>", with "Speaker" where the meeting has no name for that
        // voice.
        val transcript = utterances.joinToString("\n") { "${meeting.speakerName(it) ?: "Speaker"}: ${it.text}" }
        return withContext(Dispatchers.IO) {
            dir.mkdirs()
            // Port 0 lets the system choose a free loopback port; the socket is closed at once so
            // llama-server can bind that port.
            val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            val log = File(dir, "llama-server.log")
            // Redirecting to the file replaces its contents, so the log holds only the latest run,
            // with errors merged into the same stream.
            val process = ProcessBuilder(
                server.path, "-m", fileOf(model).path, "--host", "127.0.0.1", "--port", port.toString(),
            ).redirectErrorStream(true).redirectOutput(log).start()
            try {
                // This 0 and the 1 after the reply are the only progress values; nothing is
                // reported while the model loads or writes.
                onProgress(0f)
                val base = "http://127.0.0.1:$port"
                // The server answers /health with 200 only once the model is loaded.
                while (health(base) != 200) {
                    // Without this check, a server that failed to start would be polled forever,
                    // since health returns 0 when nothing listens.
                    if (!process.isAlive) error("llama-server stopped: ${log.readLines().lastOrNull() ?: "no output"}")
                    delay(250)
                }
                // The body is an OpenAI-compatible chat request: the fixed instruction as the
                // system message and the whole transcript as the user message.
                val request = buildJsonObject {
                    putJsonArray("messages") {
                        addJsonObject { put("role", "system"); put("content", INSTRUCTION) }
                        addJsonObject { put("role", "user"); put("content", transcript) }
                    }
                    // A low temperature makes the reply less random.
                    put("temperature", 0.2)
                }
                val response = http.send(
                    HttpRequest.newBuilder(URI("$base/v1/chat/completions"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(request.toString()))
                        .build(),
                    HttpResponse.BodyHandlers.ofString(),
                )
                // A non-200 answer becomes an IllegalStateException carrying the status and the
                // body.
                if (response.statusCode() != 200) error("llama-server answered ${response.statusCode()}: ${response.body()}")
                // Reads choices[0].message.content; a reply missing any of these throws from !! or
                // the index, and the finally block still stops the server.
                val reply = Json.parseToJsonElement(response.body()).jsonObject["choices"]!!.jsonArray[0]
                    .jsonObject["message"]!!.jsonObject["content"]!!.jsonPrimitive.content.trim()
                onProgress(1f)
                reply
            } finally {
                // destroy asks the process to end, and after five seconds without exit it is
                // killed; this runs on success, error and cancellation alike.
                process.destroy()
                if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
            }
        }
    }

    // The status /health answers, or 0 while nothing listens yet.
    private fun health(base: String): Int = try {
        // A refused connection while the server starts surfaces as an IOException, mapped to 0
        // below so the loop keeps waiting.
        http.send(HttpRequest.newBuilder(URI("$base/health")).build(), HttpResponse.BodyHandlers.discarding()).statusCode()
    } catch (e: IOException) {
        0
    }

    /**
     * The file name is the last segment of the model's download path, kept in dir.
     */
    private fun fileOf(model: SummaryModel) = File(dir, model.file)

    private companion object {
        const val INSTRUCTION = "You summarise meetings for people who missed them. From the transcript, write " +
            "the main points, then the decisions and who committed to what, each on its own short line " +
            "starting with \"- \". Use only what the transcript says, in its language."
    }
}
