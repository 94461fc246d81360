/*
 * Describes calendar access: a three-state permission, events with start and end in milliseconds,
 * and the interface that checks access, requests it and lists the events in a time range.
 */
package com.lannotro.murmur

/** Calendar access: its permission and the events under way. */
object CalendarPermissions {
    enum class PermissionState { GRANTED, NOT_ASKED, DENIED }

    data class CalendarEvent(
        val title: String,
        val startMillis: Long,
        val endMillis: Long,
        val isAllDay: Boolean,
        val hasOnlineMeeting: Boolean,
    )

    interface PermissionChecker {
        val settingsPath: String
        suspend fun checkAccess(): PermissionState
        suspend fun requestAccess(): PermissionState
        suspend fun getCalendarEvents(startMillis: Long, endMillis: Long): List<CalendarEvent>
    }
}
