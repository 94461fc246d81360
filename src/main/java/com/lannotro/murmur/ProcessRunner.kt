/*
 * Runs a command with stderr merged into stdout and returns its exit code and output; a timeout or
 * launch failure gives -1 and empty output.
 */
package com.lannotro.murmur

import java.io.IOException
import java.util.concurrent.TimeUnit

internal fun runTool(cmd: List<String>, timeoutSec: Long): Pair<Int, String> =
  try {
    val proc = ProcessBuilder(cmd).redirectErrorStream(true).start()
    val out = StringBuilder()
    // Reading on a separate thread keeps a full pipe from stalling the child while waitFor blocks.
    val reader = Thread { out.append(proc.inputStream.bufferedReader().readText()) }
    reader.start()
    if (!proc.waitFor(timeoutSec, TimeUnit.SECONDS)) {
      proc.destroyForcibly()
      -1 to ""
    } else {
      reader.join(5000)
      proc.exitValue() to out.toString()
    }
  } catch (_: IOException) {
    -1 to ""
  }
