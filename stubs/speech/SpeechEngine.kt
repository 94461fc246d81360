// Stand-in for the native speech recognition engine (which loads downloaded weights): it hands the
// audio to Debian's pocketsphinx (pocketsphinx_continuous with the pocketsphinx-en-us model) and
// returns its timed words as utterances.
package speech

import com.lannotro.murmur.meeting.Utterance
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

class SpeechEngine {
    /** [samples] are 16 kHz mono; [model] is the downloaded model file the real engine would load. */
    fun transcribe(samples: FloatArray, model: File, language: String?): List<Utterance> {
        require(model.isFile) { "no speech model at $model" }
        // pocketsphinx knows US English only, so [language] can't change what it hears.
        val wav = File.createTempFile("murmur-speech-", ".wav")
        try {
            val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (s in samples) pcm.putShort((s.coerceIn(-1f, 1f) * 32767).toInt().toShort())
            val stream = AudioInputStream(ByteArrayInputStream(pcm.array()), AudioFormat(16_000f, 16, 1, true, false), samples.size.toLong())
            AudioSystem.write(stream, AudioFileFormat.Type.WAVE, wav)
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path, "-time", "yes", "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val output = process.inputStream.bufferedReader().readLines()
            check(process.waitFor() == 0) { "pocketsphinx exited with ${process.exitValue()}" }
            return utterances(output)
        } finally {
            wav.delete()
        }
    }

    /** Groups the timed word lines ("word start end confidence") into utterances at pauses. */
    private fun utterances(lines: List<String>): List<Utterance> {
        val result = mutableListOf<Utterance>()
        val words = mutableListOf<String>()
        var startMs = 0L
        var endMs = 0L
        for (line in lines) {
            val (word, start, end) = WORD.matchEntire(line)?.destructured ?: continue
            // <s>, </s>, <sil>, [NOISE] and the like are fillers, not words.
            if (word.startsWith("<") || word.startsWith("[")) continue
            val from = (start.toDouble() * 1000).toLong()
            if (words.isNotEmpty() && from - endMs > PAUSE_MS) {
                result += Utterance(null, startMs, words.joinToString(" "))
                words.clear()
            }
            if (words.isEmpty()) startMs = from
            // "word(2)" names the dictionary's second pronunciation of the same word.
            words += word.substringBefore('(')
            endMs = (end.toDouble() * 1000).toLong()
        }
        if (words.isNotEmpty()) result += Utterance(null, startMs, words.joinToString(" "))
        return result
    }

    private companion object {
        val WORD = Regex("""(\S+) (\d+\.\d+) (\d+\.\d+) (-?\d+\.\d+)""")
        const val PAUSE_MS = 300
    }
}
