/*
 * Turns a MeetingContent into one of three document texts (HTML, Markdown or plain text), and
 * export writes the chosen one over a file. Each renderer walks the content in the same order:
 * title and date, then remarks, then the note sections with their items, then the transcript. The
 * helpers asIs, bullet and box are shared by the Markdown and text renderers, so a section headed
 * as the AI summary gets no bullet in either. Only the HTML renderer escapes its text.
 */
package com.lannotro.murmur

import com.lannotro.murmur.meeting.MeetingFormats.DocumentFormat
import com.lannotro.murmur.meeting.MeetingFormats.HtmlRenderer
import com.lannotro.murmur.meeting.MeetingFormats.MeetingContent
import com.lannotro.murmur.meeting.MeetingFormats.Section
import java.io.File

/** Writes a meeting's content as a document. */
object DocumentExporter {
    /**
     * Holds every format the enum declares, so a new entry appears here by itself. The when in
     * export is exhaustive, so a new entry also needs a branch there before the code compiles.
     */
    val availableFormats: Set<DocumentFormat> = DocumentFormat.entries.toSet()

    fun export(format: DocumentFormat, content: MeetingContent, target: File) {
        // writeText replaces any existing file and encodes as UTF-8, which matches the charset the
        // HTML page declares.
        target.writeText(
            when (format) {
                DocumentFormat.HTML -> html(content)
                DocumentFormat.MARKDOWN -> markdown(content)
                DocumentFormat.TEXT -> text(content)
            },
        )
    }

    /**
     * Builds a standalone page in which every piece of meeting text passes through escape. The
     * title is escaped once and used in both the title tag and the heading.
     */
    private fun html(c: MeetingContent) = buildString {
        val title = escape(c.title)
        append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>$title</title></head><body>\n")
        append("<h1>$title</h1>\n<p>${escape(c.date)}</p>\n")
        // The list is written only when there are remarks, so an empty ul never appears.
        if (c.remarks.isNotEmpty()) append(c.remarks.joinToString("", "<ul>\n", "</ul>\n") { "<li>${escape(it)}</li>\n" })
        for (section in c.notes) {
            append("<h2>${escape(section.heading)}</h2>\n")
            // The AI summary's lines show as they are, one paragraph each; other sections are lists.
            if (asIs(section)) {
                for (item in section.items) append("<p>${escape(item.text)}</p>\n")
                continue
            }
            append("<ul>\n")
            for (item in section.items) {
                // A null done means the item is not an action item, so it gets no box. True or
                // false gives a ticked or unticked box that is disabled, so the page can't change
                // it.
                val box = item.done?.let { if (it) "<input type=\"checkbox\" checked disabled> " else "<input type=\"checkbox\" disabled> " } ?: ""
                append("<li>$box${escape(item.text)}</li>\n")
            }
            append("</ul>\n")
        }
        if (c.transcript.isNotEmpty()) append("<h2>Transcript</h2>\n")
        for (line in c.transcript) {
            val who = line.speaker?.let { "<b>${escape(it)}:</b> " } ?: ""
            append("<p>[${escape(line.at)}] $who${escape(line.text)}</p>\n")
        }
        append("</body></html>\n")
    }

    private fun markdown(c: MeetingContent) = buildString {
        append("# ${c.title}\n\n${c.date}\n\n")
        for (remark in c.remarks) append("> $remark\n\n")
        for (section in c.notes) {
            append("## ${section.heading}\n\n")
            // Each item becomes one line. For example, an open action item in an ordinary section
            // reads "- [ ] text".
            for (item in section.items) append("${bullet(section)}${box(item.done)}${item.text}\n")
            append("\n")
        }
        if (c.transcript.isNotEmpty()) append("## Transcript\n\n")
        for (line in c.transcript) append("**[${line.at}]** ${line.speaker?.let { "$it: " } ?: ""}${line.text}\n\n")
    }

    /** The plain-text document; the window's Copy puts it on the clipboard. */
    fun text(c: MeetingContent) = buildString {
        append("${c.title}\n${c.date}\n\n")
        for (remark in c.remarks) append("! $remark\n")
        if (c.remarks.isNotEmpty()) append("\n")
        for (section in c.notes) {
            append("${section.heading}\n")
            for (item in section.items) append("${bullet(section)}${box(item.done)}${item.text}\n")
            append("\n")
        }
        if (c.transcript.isNotEmpty()) append("Transcript\n")
        for (line in c.transcript) append("[${line.at}] ${line.speaker?.let { "$it: " } ?: ""}${line.text}\n")
    }

    /** The AI summary's lines are written as they are: they bring their own bullets. */
    private fun asIs(section: Section) = section.heading == HtmlRenderer.AI_SUMMARY

    private fun bullet(section: Section) = if (asIs(section)) "" else "- "

    /** A tick box for action items, nothing for other items. */
    private fun box(done: Boolean?) = when (done) {
        true -> "[x] "
        false -> "[ ] "
        null -> ""
    }

    /**
     * The ampersand is replaced first, or the & in every later &lt; would itself become &amp;lt;.
     * For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
