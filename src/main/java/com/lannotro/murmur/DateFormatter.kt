/*
 * Formats epoch milliseconds in the system time zone for display, using fixed patterns whose month
 * and weekday names follow the default locale.
 */
package com.lannotro.murmur

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object DateFormatter {
    private val shortDateTimeFormat = DateTimeFormatter.ofPattern("d MMM, HH:mm")
    private val longDateTimeFormat = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")
    private val dayDateFormat = DateTimeFormatter.ofPattern("EEE d MMM")

    fun formatDayHeader(millis: Long): String {
        val zonedDate = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
        return zonedDate.format(dayDateFormat)
    }

    fun formatDateTime(millis: Long): String {
        val zonedDate = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
        val currentYear = Instant.now().atZone(ZoneId.systemDefault()).year
        // The year is shown only when the date falls outside the current local year, so a moment
        // this year prints as d MMM, HH:mm and any other gets the year added.
        val formatter = if (zonedDate.year == currentYear) shortDateTimeFormat else longDateTimeFormat
        return zonedDate.format(formatter)
    }
}
