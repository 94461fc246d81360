/*
 * Turns a meeting and its AI summary into format-neutral parts for export and display: a title,
 * date, remarks, titled sections of items and timed transcript lines. HtmlRenderer.render builds a
 * MeetingContent whose sections run key points, then action items grouped by owner, then the
 * stored summary text; DocumentFormat names the output formats and their file extensions.
 */
package com.lannotro.murmur.meeting

import com.lannotro.murmur.DateFormatter
import shared.ActionItem
import shared.Summarizer
import shared.Summary

object MeetingFormats {
    enum class DocumentFormat(val extension: String) {
        HTML("html"), MARKDOWN("md"), TEXT("txt");

        fun label(): String = when (this) {
            HTML -> "HTML"
            MARKDOWN -> "Markdown"
            TEXT -> "Plain text"
        }
    }

    /**
     * done stays null for key points and summary lines; only action items set it.
     */
    data class Item(val text: String, val done: Boolean? = null)

    data class Section(val heading: String, val items: List<Item>)

    data class TranscriptLine(val at: String, val speaker: String?, val text: String)

    data class MeetingContent(
        val title: String,
        val date: String,
        val remarks: List<String>,
        val notes: List<Section>,
        val transcript: List<TranscriptLine>,
    )

    /** Turns a meeting and its [Summary] into the parts every document and view shows. */
    object HtmlRenderer {
        const val AI_SUMMARY = "AI summary (beta)"

        /**
         * remarks lists the warnings, then the error if any; each utterance becomes a line with
         * its start as formatTime text and its speaker's name.
         */
        fun render(meeting: Meeting, formatDate: String, summary: Summary?, formatDay: (Long) -> String): MeetingContent =
            MeetingContent(
                title = meeting.title,
                date = formatDate,
                remarks = meeting.warnings + listOfNotNull(meeting.error),
                notes = sections(meeting, summary, formatDay),
                transcript = meeting.transcript?.utterances.orEmpty().map {
                    TranscriptLine(MeetingFormat.formatTime(it.startMs), meeting.speakerName(it), it.text)
                },
            )

        /**
         * Uses the summary Summarizer.of gives for the meeting and DateFormatter's day header for
         * due dates.
         */
        fun sections(meeting: Meeting): List<Section> =
            sections(meeting, Summarizer.of(meeting), DateFormatter::formatDayHeader)

        /** The action items grouped by owner, each group titled with the owner's name. */
        fun summarySections(summary: Summary, speakers: Map<String, String>): List<Pair<String, List<ActionItem>>> =
            summary.actionItems.groupBy { it.owner }.map { (owner, items) ->
                val name = owner?.let { speakers[it] ?: Speaker.entries.firstOrNull { s -> s.name == it }?.label ?: it }
                (if (name == null) "Action items" else "Action items for $name") to items
            }

        /** Key points, action items (with their due day and whether done), then the AI summary's lines. */
        private fun sections(meeting: Meeting, summary: Summary?, formatDay: (Long) -> String): List<Section> = buildList {
            // A skipped summary adds neither key points nor action items.
            if (summary != null && !summary.skipped) {
                if (summary.keyPoints.isNotEmpty()) add(Section("Key points", summary.keyPoints.map { Item(it.text) }))
                // Owner names resolve through the meeting's speakers, then a Speaker label, then
                // the raw owner: "OTHERS" with no entry gives "Action items for Others", a null
                // owner "Action items"; groupBy keeps the order owners first appear.
                for ((title, tasks) in summarySections(summary, meeting.speakers)) {
                    add(Section(title, tasks.map { task ->
                        Item(task.text + (task.dueMs?.let { " (due ${formatDay(it)})" } ?: ""), done = task.done)
                    }))
                }
            }
            // Blank lines are dropped, and the section is left out when none remain.
            meeting.summary?.lines()?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
                ?.let { add(Section(AI_SUMMARY, it.map(::Item))) }
        }
    }
}
