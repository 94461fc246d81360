package com.lannotro.murmur.meeting

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

data class SpeechModel(val id: String, val title: String, val sizeMb: Int)

/** The speech models this machine can download into [dir], from the address a setting gives. */
class SpeechModels(private val dir: File) {
    fun models(): List<SpeechModel> = MODELS

    fun defaultModel(): String = "base"

    fun fileOf(id: String): File = File(dir, "ggml-$id.bin")

    fun isInstalled(id: String): Boolean = fileOf(id).isFile

    /** Progress from 0 to 1. */
    fun download(id: String): Flow<Float> = flow {
        val target = fileOf(id)
        val url = URL("${System.getProperty("murmur.modelsUrl", DEFAULT_URL).trimEnd('/')}/${target.name}")
        val connection = url.openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode} for $url")
            val total = connection.contentLengthLong
            dir.mkdirs()
            // The model is written beside its final name and renamed once whole, so a broken
            // download never counts as installed.
            val part = File(dir, "${target.name}.part")
            emit(0f)
            connection.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        if (total > 0) emit(done.toFloat() / total)
                    }
                }
            }
            if (!part.renameTo(target)) throw IOException("could not save $target")
            emit(1f)
        } finally {
            connection.disconnect()
        }
    }.flowOn(Dispatchers.IO)

    private companion object {
        val MODELS = listOf(
            SpeechModel("tiny", "Tiny (fastest)", 75),
            SpeechModel("base", "Base", 142),
            SpeechModel("small", "Small (most accurate)", 466),
        )
        const val DEFAULT_URL = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main"
    }
}
