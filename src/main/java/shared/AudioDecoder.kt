package shared

import java.io.File

/** Decodes any media file MediaFileFilter accepts to 16 kHz mono floats, through ffmpeg. */
class AudioDecoder {
    /** Hands the samples on in chunks; throws with a reason when the file can't be read. */
    fun decode(file: File, onChunk: (FloatArray) -> Unit) { TODO() }
}
