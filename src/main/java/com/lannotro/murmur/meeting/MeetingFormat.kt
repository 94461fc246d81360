/*
 * Formats millisecond spans as clock-style text.
 */
package com.lannotro.murmur.meeting

object MeetingFormat {
    /** "1:02:03" for an hour or more, else "2:03". */
    fun formatDuration(ms: Long): String {
        // Negative spans clamp to 0 and partial seconds drop: 3,723,999 ms → 3723 s → "1:02:03".
        val total = ms.coerceAtLeast(0) / 1000
        val (h, m, s) = Triple(total / 3600, total / 60 % 60, total % 60)
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** A time in the recording, in the same shape as [formatDuration]. */
    fun formatTime(ms: Long): String = formatDuration(ms)
}
