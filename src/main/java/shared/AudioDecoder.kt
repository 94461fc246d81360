/*
 * Turns a media file into 16 kHz mono float samples by running ffmpeg, which writes raw
 * little-endian 32-bit floats to stdout. decode reads that output in fixed-size chunks and hands
 * each to a callback while a second thread drains stderr. It then fails with ffmpeg's last error
 * line on a non-zero exit. decodeAll builds on decode to collect everything from a given sample
 * offset into one array.
 */
package shared

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/** Decodes any media file MediaFileFilter accepts to 16 kHz mono floats, through ffmpeg. */
class AudioDecoder {
    /** Hands the samples on in chunks; throws with a reason when the file can't be read. */
    fun decode(file: File, onChunk: (FloatArray) -> Unit) {
        // -nostdin keeps ffmpeg from reading standard input, and "-" as the output sends the
        // samples to stdout.
        val process = ProcessBuilder(
            "ffmpeg", "-nostdin", "-v", "error", "-i", file.path, "-f", "f32le", "-ac", "1", "-ar", "16000", "-",
        ).start()
        // ffmpeg's errors are read on their own thread, so a full pipe can't stall the decode.
        val errors = StringBuilder()
        val reader = thread { errors.append(process.errorStream.bufferedReader().readText()) }
        try {
            process.inputStream.use { input ->
                val bytes = ByteArray(CHUNK_BYTES)
                while (true) {
                    // readNBytes fills the buffer unless the stream ends, so chunks hold whole samples.
                    val n = input.readNBytes(bytes, 0, bytes.size)
                    // A final read of 1 to 3 bytes is dropped, since it cannot hold a whole float.
                    if (n < 4) break
                    val chunk = FloatArray(n / 4)
                    // Each 4 bytes become one float: a full 262,144-byte chunk gives 65,536
                    // samples, 4.096 s at 16 kHz.
                    ByteBuffer.wrap(bytes, 0, n).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(chunk)
                    onChunk(chunk)
                }
            }
            // The exit code is read only after stdout has ended; join makes sure all of stderr is
            // in errors before it is used.
            val code = process.waitFor()
            reader.join()
            if (code != 0) throw IOException(errors.lines().lastOrNull { it.isNotBlank() } ?: "ffmpeg exited with $code")
        } finally {
            // Stops ffmpeg when the callback or the read threw; after a normal exit the process
            // has already ended.
            process.destroy()
        }
    }

    /** All the samples of [file] from sample [from] on. */
    fun decodeAll(file: File, from: Long = 0): FloatArray {
        val chunks = mutableListOf<FloatArray>()
        var seen = 0L
        decode(file) { chunk ->
            if (seen + chunk.size > from) chunks += chunk.copyOfRange(maxOf(0L, from - seen).toInt(), chunk.size)
            seen += chunk.size
        }
        // The kept chunks are joined into one array sized by their total.
        val samples = FloatArray(chunks.sumOf { it.size })
        var at = 0
        for (chunk in chunks) {
            chunk.copyInto(samples, at)
            at += chunk.size
        }
        return samples
    }

    private companion object {
        /** About 4 seconds of audio per chunk. */
        const val CHUNK_BYTES = 256 * 1024
    }
}
