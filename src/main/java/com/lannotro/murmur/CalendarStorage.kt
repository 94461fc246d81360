package com.lannotro.murmur

import java.io.File
import com.lannotro.murmur.CalendarPermissions.PermissionChecker as CalendarStore

/**
 * Only on macOS with an executable helper in resourcesDir; otherwise null.
 */
fun createCalendarStorage(resourcesDir: File?): CalendarStore? {
    return if (isMac()) {
        val calBin = resourcesDir
            ?.let { File(it, "murmur-calendar") }
            ?.takeIf { it.canExecute() }
            ?: return null
        MacCalendarAccess(calBin)
    } else {
        null
    }
}
