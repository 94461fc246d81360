package com.lannotro.murmur

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/**
 * Plays raw PCM (16-bit mono, signed little-endian) through a [SourceDataLine].
 *
 * Writes block until [start] is called. [close] can be called from another thread
 * to wake and end a blocked [write].
 */
class AudioLinePlayer : AudioOutput {

    private val lock = Object()

    /**
     * Read outside the lock by write and getFramePosition, so close() setting it to null is seen
     * there.
     */
    @Volatile
    private var line: SourceDataLine? = null
    private var playing = false

    override fun open(sampleRate: Int) {
        val format = AudioFormat(
            /* sampleRate = */ sampleRate.toFloat(),
            /* sampleSizeInBits = */ 16,
            /* channels = */ 1,
            /* signed = */ true,
            /* bigEndian = */ false,
        )
        val opened = AudioSystem.getSourceDataLine(format)
        // Buffer of a quarter second of 16-bit mono frames, e.g. 48000 Hz gives 48000 / 4 * 2 =
        // 24000 bytes.
        val bufferBytes = sampleRate / 4 * 2 // ~250 ms
        opened.open(format, bufferBytes)
        line = opened
    }

    /** Blocking write of [length] bytes from [bytes]. Call off the UI thread. */
    override fun write(bytes: ByteArray, length: Int) {
        var offset = 0
        while (offset < length) {
            // Checked again for every chunk, so a write waits while paused and ends once close()
            // clears the line.
            val current = awaitLine() ?: return // closed or never opened
            val written = current.write(bytes, offset, length - offset)
            if (written > 0) {
                offset += written
            } else {
                // Nothing was written; yield briefly before retrying.
                Thread.sleep(5)
            }
        }
    }

    override fun start() {
        synchronized(lock) {
            playing = true
            line?.start()
            lock.notifyAll()
        }
    }

    override fun stop() {
        synchronized(lock) {
            playing = false
            line?.stop()
        }
    }

    /**
     * Reports 0 when no line is open.
     */
    override fun getFramePosition(): Long = line?.getLongFramePosition() ?: 0L

    /** Blocks until buffered audio has played out (or the line is closed). */
    override fun drain() {
        // If stop() lands during a drain, the loop waits for start() and drains again, so this
        // returns only once playing or closed.
        do {
            awaitLine()?.drain() ?: return
        } while (synchronized(lock) { !playing && line != null })
    }

    override fun close() {
        synchronized(lock) {
            playing = false
            line?.close()
            line = null
            lock.notifyAll()
        }
    }

    private fun awaitLine(): SourceDataLine? {
        synchronized(lock) {
            // Waits only while paused and still open. After close this returns null, which ends
            // any waiting writer or drainer.
            while (!playing && line != null) lock.wait()
            return line
        }
    }
}
