/*
 * Extracts key points and action items from a meeting transcript with regular expressions, one
 * sentence at a time. of first counts words and skips transcripts under ten, then splits each
 * utterance into sentences. A sentence that opens with a first-person or named commitment becomes
 * an action item; otherwise, one that opens with a decision phrase becomes a key point. Action
 * items take their owner from the speaker or the named word, a due date from the first day word
 * via dueOf, and their done flag from the meeting's stored done sentences.
 */
package shared

import com.lannotro.murmur.meeting.Meeting
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/** What plain rules find in a transcript. */
data class Summary(val skipped: Boolean, val keyPoints: List<KeyPoint>, val actionItems: List<ActionItem>)

data class KeyPoint(val text: String)

/** A commitment: what, whose (a voice id or a name said in the text), when it is due, and whether it is done. */
data class ActionItem(val text: String, val owner: String?, val dueMs: Long?, val done: Boolean)

/** Finds decisions and commitments sentence by sentence, by plain rules rather than a model. */
object Summarizer {
    /** Fewer words than this leave nothing worth summarising. */
    private const val MIN_WORDS = 10

    /**
     * Splits on whitespace after ., ! or ?; the lookbehind keeps the punctuation, so "Done. Next."
     * gives "Done." and "Next.".
     */
    private val sentenceEnd = Regex("(?<=[.!?])\\s+")
    /**
     * Anchored at the start, so only sentences that open with these phrases count; straight and
     * curly apostrophes both match.
     */
    private val decision = Regex(
        "^(we(['’]ve| have)? (decided|agreed)|let['’]s|let us|it['’]s decided|the decision is)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val ownCommitment = Regex("^(i['’]ll|i will|i['’]m going to|i am going to)\\b", RegexOption.IGNORE_CASE)

    // Case-sensitive: a capitalised word before "will" is taken as the name of who will do it.
    private val namedCommitment = Regex("^([A-Z][a-z]+) will\\b")
    /**
     * Capitalised sentence openers that the name pattern would otherwise take as an owner, as in
     * "We will".
     */
    private val notNames = setOf("We", "You", "They", "He", "She", "It", "That", "This", "There", "What", "Who", "Which")

    private val dueWord = Regex(
        "\\b(today|tonight|tomorrow|next week|monday|tuesday|wednesday|thursday|friday|saturday|sunday)\\b",
        RegexOption.IGNORE_CASE,
    )

    /** Null without a transcript. */
    fun of(meeting: Meeting): Summary? {
        val utterances = meeting.transcript?.utterances ?: return null
        // Words are counted across all utterances; an empty transcript counts zero and gets a
        // skipped summary, not null.
        val words = utterances.sumOf { u -> u.text.split(Regex("\\s+")).count { it.isNotEmpty() } }
        if (words < MIN_WORDS) return Summary(skipped = true, keyPoints = emptyList(), actionItems = emptyList())

        val keyPoints = mutableListOf<KeyPoint>()
        val actionItems = mutableListOf<ActionItem>()
        for (utterance in utterances) {
            // Blank pieces are dropped, so surrounding whitespace adds no empty sentence.
            for (sentence in utterance.text.trim().split(sentenceEnd).filter { it.isNotBlank() }) {
                val own = ownCommitment.containsMatchIn(sentence)
                // For "Sam will send it" this gives "Sam"; for "They will" it gives null.
                val named = namedCommitment.find(sentence)?.groupValues?.get(1)?.takeIf { it !in notNames }
                when {
                    // "I" is whoever said it: the utterance's speaker id.
                    own || named != null -> actionItems += ActionItem(
                        text = sentence,
                        owner = if (own) utterance.speaker?.name else named,
                        dueMs = dueOf(sentence, meeting.startedAt),
                        done = sentence in meeting.doneItems,
                    )
                    // A sentence matching neither a commitment nor a decision is dropped.
                    decision.containsMatchIn(sentence) -> keyPoints += KeyPoint(sentence)
                }
            }
        }
        return Summary(skipped = false, keyPoints = keyPoints, actionItems = actionItems)
    }

    /** The start of the day a sentence names, counted from the meeting's start in the system zone. */
    private fun dueOf(sentence: String, startedAt: Long): Long? {
        // Only the first day word counts, and it is lowercased: "Tomorrow, or Friday" is due
        // tomorrow.
        val word = dueWord.find(sentence)?.value?.lowercase() ?: return null
        val zone = ZoneId.systemDefault()
        // The meeting's start becomes a date in the system zone, the same zone used for the start
        // of the due day below.
        val day = Instant.ofEpochMilli(startedAt).atZone(zone).toLocalDate()
        // For a meeting on a Wednesday, "tomorrow" gives Thursday and "next week" the following
        // Monday; said on a Monday, "next week" is seven days on, because next never returns the
        // same day.
        val due: LocalDate = when (word) {
            "today", "tonight" -> day
            "tomorrow" -> day.plusDays(1)
            "next week" -> day.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
            // A weekday is the next one after the meeting's day: "by Friday" said on a Friday means a week on.
            else -> day.with(TemporalAdjusters.next(DayOfWeek.valueOf(word.uppercase())))
        }
        // The result is the first instant of the due day, in epoch milliseconds.
        return due.atStartOfDay(zone).toInstant().toEpochMilli()
    }
}
