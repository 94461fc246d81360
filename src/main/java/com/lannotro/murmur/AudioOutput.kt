/*
 * Contract for an audio sink that is opened at a sample rate, fed bytes, started, stopped, drained
 * and closed.
 */
package com.lannotro.murmur

import javax.sound.sampled.LineUnavailableException

/**
 * Hardware audio sink.
 */
interface AudioOutput {
  @Throws(LineUnavailableException::class)
  fun open(sampleRate: Int)
  fun write(bytes: ByteArray, length: Int)
  fun start()
  fun stop()
  fun getFramePosition(): Long
  @Throws(InterruptedException::class)
  fun drain()
  fun close()
}
