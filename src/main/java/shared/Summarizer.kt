package shared

import com.lannotro.murmur.meeting.Meeting

/** What plain rules find in a transcript. */
data class Summary(val skipped: Boolean, val keyPoints: List<KeyPoint>, val actionItems: List<ActionItem>)

data class KeyPoint(val text: String)

/** A commitment: what, whose (a voice id or a name said in the text), when it is due, and whether it is done. */
data class ActionItem(val text: String, val owner: String?, val dueMs: Long?, val done: Boolean)

object Summarizer {
    /** Null without a transcript. */
    fun of(meeting: Meeting): Summary? = TODO()
}
