/*
 * Lists the downloadable speech models and maps each id to a ggml-<id>.bin file in one directory,
 * which counts as installed once it exists as a regular file. Downloads go through downloadFile,
 * which streams the body into a .part file on the IO dispatcher and emits progress fractions. Only
 * after that does it atomically move the part over the final name. Because the move is the last
 * step, isInstalled never sees a half-written model, and SummaryEngine reuses the same function
 * for its larger files.
 */
package com.lannotro.murmur.meeting

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

data class SpeechModel(val id: String, val title: String, val sizeMb: Int)

/** The speech models this machine can download into [dir], from the address a setting gives. */
class SpeechModels(private val dir: File) {
    fun models(): List<SpeechModel> = MODELS

    fun defaultModel(): String = "base"

    /**
     * For id "small" this is <dir>/ggml-small.bin; download appends the same name to the base
     * address, so the local and remote names always match.
     */
    fun fileOf(id: String): File = File(dir, "ggml-$id.bin")

    /**
     * isFile is false for a directory and for a leftover .part file, which has a different name.
     */
    fun isInstalled(id: String): Boolean = fileOf(id).isFile

    /** Progress from 0 to 1. */
    fun download(id: String): Flow<Float> =
        downloadFile("${System.getProperty("murmur.modelsUrl", DEFAULT_URL).trimEnd('/')}/${fileOf(id).name}", fileOf(id))

    private companion object {
        val MODELS = listOf(
            SpeechModel("tiny", "Tiny (fastest)", 75),
            SpeechModel("base", "Base", 142),
            SpeechModel("small", "Small (most accurate)", 466),
        )
        // Used when the murmur.modelsUrl system property is unset; either value has trailing
        // slashes trimmed before the file name is appended.
        const val DEFAULT_URL = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main"
    }
}

/**
 * Downloads [url] to [target] with progress from 0 to 1. The file is written beside its final name
 * and renamed once whole, so a broken download never counts as installed; [knownSize] measures
 * progress when the server gives no length.
 */
internal fun downloadFile(url: String, target: File, knownSize: Long = 0): Flow<Float> = flow {
    val connection = URI(url).toURL().openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    // The part file sits in the target's own directory, so the final move is a rename within one
    // folder.
    val part = File(target.parentFile, "${target.name}.part")
    try {
        // A non-200 answer throws before anything is written, and the finally block still
        // disconnects.
        if (connection.responseCode != 200) throw IOException("couldn't download $url (HTTP ${connection.responseCode})")
        val length = connection.contentLengthLong
        // contentLengthLong is -1 when the server sends no length, so knownSize takes over; if
        // both are unknown, progress goes from 0 straight to 1 at the end.
        val size = length.takeIf { it > 0 } ?: knownSize
        target.parentFile.mkdirs()
        emit(0f)
        var bytes = 0L
        connection.inputStream.use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    bytes += read
                    // After 250 of 1,000 bytes this emits 0.25; one value is emitted per buffer
                    // read.
                    if (size > 0) emit(bytes.toFloat() / size)
                }
            }
        }
        // A connection that closed early must not leave a cut-off file that counts as installed.
        if (length > 0 && bytes != length) throw IOException("the download of $url was cut short")
    } finally {
        connection.disconnect()
    }
    // This runs only when the try block finished without throwing, so a failed or cut-short
    // download leaves just the .part file; REPLACE_EXISTING lets a new download overwrite an
    // installed file.
    Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    emit(1f)
}.flowOn(Dispatchers.IO)
