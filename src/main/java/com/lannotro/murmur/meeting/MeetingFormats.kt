package com.lannotro.murmur.meeting

import shared.ActionItem
import shared.Summary

object MeetingFormats {
    enum class DocumentFormat(val extension: String) {
        HTML("html"), MARKDOWN("md"), TEXT("txt");

        fun label(): String = TODO()
    }

    data class Item(val text: String, val done: Boolean? = null)

    data class Section(val heading: String, val items: List<Item>) {
        val title: String get() = heading
    }

    data class TranscriptLine(val at: String, val speaker: String?, val text: String)

    data class MeetingContent(
        val title: String,
        val date: String,
        val remarks: List<String>,
        val notes: List<Section>,
        val transcript: List<TranscriptLine>,
    )

    object HtmlRenderer {
        fun render(meeting: Meeting, formatDate: String, summary: Summary?, formatDay: (Long) -> String): MeetingContent = TODO()

        fun sections(meeting: Meeting): List<Section> = TODO()

        fun summarySections(summary: Summary, speakers: Map<String, String>): List<Pair<String, List<ActionItem>>> = TODO()
    }
}
