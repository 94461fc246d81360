/*
 * Holds the fixed list of macOS permissions shown during onboarding, each with its reason and
 * settings path, and opens the matching Privacy & Security pane through the system open command.
 */
package com.lannotro.murmur

import model.PermissionInfo
import model.PermissionType

/** Guided onboarding for the permissions Murmur needs on macOS. */
object PermissionGuide {
    val permissions: List<PermissionInfo> = listOf(
        PermissionInfo(
            type = PermissionType.MICROPHONE,
            name = "Microphone",
            reason = "Your side of the meeting.",
            settingsPath = "System Settings › Privacy & Security › Microphone",
        ),
        PermissionInfo(
            type = PermissionType.SYSTEM_AUDIO,
            name = "System audio recording",
            reason = "Everyone else on the call: the sound your Mac plays. Murmur never records your screen.",
            settingsPath = "System Settings › Privacy & Security › Screen & System Audio Recording",
        ),
    )

    fun openPrivacySettings(type: PermissionType) {
        // The when has no else branch, so every new PermissionType needs a pane anchor here before
        // this compiles.
        val target = when (type) {
            PermissionType.MICROPHONE -> "Privacy_Microphone"
            // System audio shares the Screen & System Audio Recording pane.
            PermissionType.SYSTEM_AUDIO -> "Privacy_ScreenCapture"
        }
        // A failure to launch open is swallowed, and the started process is never awaited, so this
        // returns at once.
        runCatching {
            // The anchor follows the question mark; MICROPHONE yields the URL ending in
            // security?Privacy_Microphone.
            ProcessBuilder(
                "/usr/bin/open",
                "x-apple.systempreferences:com.apple.preference.security?$target",
            ).start()
        }
    }
}
