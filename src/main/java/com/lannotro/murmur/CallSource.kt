package com.lannotro.murmur

import java.io.File
import model.AppSource

/**
 * This machine's call-state source, per platform. macOS: the `murmur-calls` helper in
 * [resourcesDir], if it is there and executable. Windows: [MicrophoneUsageMonitor]. Elsewhere: null.
 */
fun openCallSource(resourcesDir: File?): AppSource? = when {
    // A missing resources directory or a helper that isn't executable gives no source on macOS.
    isMac() -> resourcesDir
        ?.let { File(it, "murmur-calls") }
        ?.takeIf { it.canExecute() }
        ?.let { MicUsageMonitor(it) }

    isWindows() -> MicrophoneUsageMonitor()

    else -> null
}
