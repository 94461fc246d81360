package com.lannotro.murmur

import model.PermissionInfo
import model.PermissionType

/**
 * Describes the Windows microphone privacy setting and opens its page in the
 * system Settings app.
 */
object MicrophonePrivacyHelper {

    // The Settings path shown to the user differs between Windows 10 and 11,
    // told apart by the os.name property.
    private val settingsPath =
        if ("11" in (System.getProperty("os.name") ?: "")) {
            "Settings › Privacy & security › Microphone"
        } else {
            "Settings › Privacy › Microphone"
        }

    val entries: List<PermissionInfo> = listOf(
        PermissionInfo(
            type = PermissionType.MICROPHONE,
            name = "Microphone",
            reason = "Your side of the meeting.",
            settingsPath = settingsPath,
        ),
    )

    /**
     * Only the microphone page is handled; other types are ignored.
     */
    fun openPrivacySettings(type: PermissionType) {
        if (type != PermissionType.MICROPHONE) return
        runCatching {
            // Explorer opens the ms-settings URI in Settings. Any failure to start it is
            // swallowed.
            ProcessBuilder("explorer.exe", "ms-settings:privacy-microphone").start()
        }
    }
}
