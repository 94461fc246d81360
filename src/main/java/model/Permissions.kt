/*
 * Names the two system permissions the app asks for and the text shown about each.
 */
package model

enum class PermissionType { MICROPHONE, SYSTEM_AUDIO }

/** A system permission Murmur needs, why, and where the user grants it. */
data class PermissionInfo(val type: PermissionType, val name: String, val reason: String, val settingsPath: String)
