package com.lannotro.murmur

import com.lannotro.murmur.meeting.MeetingFormats.DocumentFormat
import com.lannotro.murmur.meeting.MeetingFormats.MeetingContent
import java.io.File

/** Writes a meeting's content as a document. */
object DocumentExporter {
    val availableFormats: Set<DocumentFormat> = DocumentFormat.entries.toSet()

    fun export(format: DocumentFormat, content: MeetingContent, target: File) { TODO() }
}
