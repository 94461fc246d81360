package com.lannotro.murmur

import java.io.File
import com.lannotro.murmur.CalendarPermissions.PermissionChecker as CalendarStore

/**
 * Only on macOS with an executable helper in homeDir; otherwise null.
 */
fun createCalendarStorage(homeDir: File?): CalendarStore? {
    return if (isMac()) {
        val calBin = homeDir
            ?.let { File(it, "murmur-calendar") }
            ?.takeIf { it.canExecute() }
            ?: return null
        MacCalendarAccess(calBin)
    } else {
        null
    }
}
