package com.lannotro.murmur

import java.io.File
import model.AppSource

/**
 * This machine's call-state source, per platform. macOS: the `murmur-calls` helper in
 * [dataDirectory], if it is there and executable. Windows: [MicrophoneUsageMonitor]. Elsewhere: null.
 */
fun openCallSource(dataDirectory: File?): AppSource? = when {
    // A missing data directory or a helper that isn't executable gives no source on macOS.
    isMac() -> dataDirectory
        ?.let { File(it, "murmur-calls") }
        ?.takeIf { it.canExecute() }
        ?.let { MicUsageMonitor(it) }

    isWindows() -> MicrophoneUsageMonitor()

    else -> null
}
