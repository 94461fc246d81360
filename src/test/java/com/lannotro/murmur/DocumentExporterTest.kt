/*
 * Builds one meeting, renders it once with HtmlRenderer into notes, then exports those same notes
 * in every DocumentFormat and checks that each output holds the same facts. Because every format
 * gets the one rendered content, a difference between outputs can only come from the exporter. The
 * lambda passed to render supplies the due-date text, here the fixed "DAY", so the action item
 * reads "(due DAY)". The title carries characters that HTML must escape, so the checks at the end
 * show which formats escape it and which keep it raw.
 */
package com.lannotro.murmur

import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingFormats.DocumentFormat
import com.lannotro.murmur.meeting.MeetingFormats.HtmlRenderer
import com.lannotro.murmur.meeting.Speaker
import com.lannotro.murmur.meeting.Transcript
import com.lannotro.murmur.meeting.Utterance
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import shared.Summarizer

class DocumentExporterTest {
    @Test
    fun eachFormatHoldsTheMeeting(@TempDir dir: File) {
        // One decision and one promise. The promise equals the doneItems entry word for word,
        // which is what marks it done.
        val said = "We decided to ship on Monday. I'll send the notes by Friday."
        // The utterance starts 65_000 ms in, which every format shows as "1:05".
        val meeting = Meeting(
            id = "m", title = "Q&A <draft>", startedAt = 0, warnings = listOf("mic was silent"),
            transcript = Transcript(listOf(Utterance(Speaker.OTHERS, 65_000, said))),
            speakers = mapOf("OTHERS" to "Dana"), summary = "- AI line one\n\n- AI line two",
            doneItems = setOf("I'll send the notes by Friday."),
        )
        val content = HtmlRenderer.render(meeting, "the date", Summarizer.of(meeting)) { "DAY" }
        // The action-item heading takes the name mapped to OTHERS, and the AI summary always comes
        // last.
        assertEquals(listOf("Key points", "Action items for Dana", "AI summary (beta)"), content.notes.map { it.heading })
        // The blank line between the summary's lines is dropped, and each kept line keeps its own
        // leading "- ".
        assertEquals(listOf("- AI line one", "- AI line two"), content.notes.last().items.map { it.text })

        // Each format is written to out.<extension> in the temp dir and read back, keyed by its
        // format.
        val text = DocumentFormat.entries.associateWith { f -> File(dir, "out.${f.extension}").also { DocumentExporter.export(f, content, it) }.readText() }
        for ((format, out) in text) {
            for (part in listOf("the date", "mic was silent", "We decided to ship on Monday.",
                    "I'll send the notes by Friday. (due DAY)", "AI line two", "1:05", "Dana", said)) {
                assertTrue(out.contains(part), "$format lacks $part")
            }
            // The AI summary's lines bring their own bullets, and get no second one.
            assertFalse(out.contains("- - ") || out.contains("<li>- "), "$format: $out")
        }
        assertTrue(text.getValue(DocumentFormat.HTML).contains("Q&amp;A &lt;draft&gt;"))
        assertTrue(text.getValue(DocumentFormat.HTML).contains("<p>- AI line one</p>"))
        assertFalse(text.getValue(DocumentFormat.HTML).contains("<draft>"))
        assertTrue(text.getValue(DocumentFormat.MARKDOWN).contains("# Q&A <draft>"))
        // In Markdown a done action item is a checked task box.
        assertTrue(text.getValue(DocumentFormat.MARKDOWN).contains("- [x] I'll send"))
        assertTrue(text.getValue(DocumentFormat.TEXT).startsWith("Q&A <draft>\n"))
    }
}
