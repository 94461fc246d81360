package com.lannotro.murmur

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import model.AppEntry
import model.AppSource

/**
 * Detects which apps are currently using the microphone on Windows, via the system's
 * CapabilityAccessManager registry, which keeps per-app usage entries under
 * `HKCU\Software\Microsoft\Windows\CurrentVersion\CapabilityAccessManager\ConsentStore\microphone`.
 *
 * It polls the registry roughly every four seconds and emits the apps whose
 * last recorded use has started but not stopped.
 */
class MicrophoneUsageMonitor(
    private val query: () -> String? = Companion::queryRegistry,
    private val nowMs: () -> Long = System::currentTimeMillis,
) : AppSource {

    /**
     * Each poll re-reads the registry, and a failed query is emitted as an empty list.
     * distinctUntilChanged drops a poll whose list equals the previous one, so collectors only see
     * changes.
     */
    override val recentMicUsage: Flow<List<AppEntry>> = flow {
        while (true) {
            val raw = query()
            emit(if (raw == null) emptyList() else parseEntries(raw, nowMs()))
            delay(4_000)
        }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)

    companion object {
        private fun queryRegistry(): String? = runCatching {
            val process = ProcessBuilder(
                "reg", "query",
                "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\CapabilityAccessManager\\ConsentStore\\microphone",
                "/s",
            ).redirectErrorStream(true).start()
            // Output is drained before waiting, so the child cannot stall on a full pipe buffer.
            // Stderr is merged in so a single stream has to be read. Both pipes are closed, so no
            // handles pile up over the polls.
            process.outputStream.close()
            val output = process.inputStream.bufferedReader().use { it.readText() }
            val finished = process.waitFor(5, TimeUnit.SECONDS)
            if (!finished) {
                process.destroy()
                return@runCatching null
            }
            if (process.exitValue() != 0) null else output
        }.getOrNull()

        internal fun parseEntries(raw: String, nowMs: Long): List<AppEntry> {
            val result = mutableListOf<AppEntry>()
            var currentKey: String? = null
            var timeStart: Long = 0
            var timeStop: Long? = null

            fun flush() {
                val key = currentKey ?: return
                val stop = timeStop
                // Only a recorded start with a stop of exactly 0 counts as in use. A key with no
                // stop value (null) or no positive start is skipped.
                if (stop != 0L || timeStart <= 0) return

                // TimeStart/TimeStop are a 64-bit Windows FILETIME — 100-nanosecond
                // intervals since January 1, 1601 UTC — not Unix epoch milliseconds,
                // so they are converted to epoch ms before comparing with nowMs.
                val startedAtMs = timeStart / 10_000 - 11_644_473_600_000L

                // A START without a STOP that is older than 12 hours is dropped
                // rather than reported as an ongoing use.
                if (nowMs - startedAtMs > 12 * 60 * 60 * 1_000L) return
                // For example, FILETIME 116444736000000000 / 10,000 = 11644473600000, minus the
                // offset gives 0, which is the Unix epoch.
                val leaf = key.substringAfterLast('\\')
                val isPackaged = !key.contains("\\NonPackaged\\", ignoreCase = true)
                // Packaged apps are keyed by their package name with a "_publisher"
                // suffix to strip; non-packaged apps are keyed by their executable
                // path with '#' in place of separators, so the name follows the last '#'.
                val name = if (isPackaged) {
                    // For example, "Foo_abc123" gives "Foo". Without '#', "C:#Tools#app.exe" would
                    // give "app.exe".
                    leaf.substringBefore('_')
                } else {
                    leaf.substringAfterLast('#')
                }
                result += AppEntry(leaf, name)
            }

            for (line in raw.lineSequence()) {
                // Key header lines begin with "HKEY_". The previous key is flushed first, and the
                // values are reset so none carry over.
                if (line.startsWith("HKEY_")) {
                    flush()
                    currentKey = line.trim()
                    timeStart = 0
                    timeStop = null
                    continue
                }

                // Value lines separate columns with runs of spaces. Splitting on two or more keeps
                // single spaces inside a column intact.
                val parts = line.trim().split(whitespaceRun)
                if (parts.size < 3 || parts[1] != "REG_QWORD") continue
                // Parsing as unsigned keeps a QWORD with the top bit set from overflowing. toLong
                // then keeps the same 64 bits.
                val value = parts[2].removePrefix("0x").toULongOrNull(16) ?: continue
                when (parts[0]) {
                    "LastUsedTimeStart" -> timeStart = value.toLong()
                    "LastUsedTimeStop" -> timeStop = value.toLong()
                }
            }
            // The last key has no following header, so it is flushed here.
            flush()

            // Keeps the first entry for each id.
            return result.distinctBy { it.id }
        }

        private val whitespaceRun = Regex("\\s{2,}")
    }
}
