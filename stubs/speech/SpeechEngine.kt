// Stand-in for the native speech recognition engine (which loads downloaded weights): it hands the
// audio to Debian's pocketsphinx and returns its timed words as utterances.
package speech

import com.lannotro.murmur.meeting.Utterance
import java.io.File

class SpeechEngine {
    /** [samples] are 16 kHz mono; [model] is the downloaded model file the real engine would load. */
    fun transcribe(samples: FloatArray, model: File, language: String?): List<Utterance> = TODO()
}
