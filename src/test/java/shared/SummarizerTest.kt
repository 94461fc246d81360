package shared

import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.Speaker
import com.lannotro.murmur.meeting.Transcript
import com.lannotro.murmur.meeting.Utterance
import java.time.LocalDate
import java.time.ZoneId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SummarizerTest {
    private val zone = ZoneId.systemDefault()
    private fun day(d: Int) = LocalDate.of(2026, 3, d).atStartOfDay(zone).toInstant().toEpochMilli()

    // Wednesday 11 March 2026, mid-morning.
    private fun meeting(vararg lines: Pair<Speaker?, String>, done: Set<String> = emptySet()) = Meeting(
        id = "m", title = "t", startedAt = day(11) + 36_000_000, doneItems = done,
        transcript = Transcript(lines.map { (s, t) -> Utterance(s, 0, t) }),
    )

    @Test
    fun decisionsAndCommitments() {
        val s = Summarizer.of(meeting(
            Speaker.OTHERS to "We decided to ship on Monday. I'll send the notes by Friday.",
            Speaker.YOU to "Let's keep the old logo. Sam will book the room tomorrow! We will see. I will call today.",
            null to "I'm going to write it up next week. The weather was nice.",
            done = setOf("I will call today."),
        ))!!
        assertEquals(false, s.skipped)
        assertEquals(listOf("We decided to ship on Monday.", "Let's keep the old logo."), s.keyPoints.map { it.text })
        assertEquals(listOf(
            ActionItem("I'll send the notes by Friday.", "OTHERS", day(13), false),
            ActionItem("Sam will book the room tomorrow!", "Sam", day(12), false),
            ActionItem("I will call today.", "YOU", day(11), true),
            ActionItem("I'm going to write it up next week.", null, day(16), false),
        ), s.actionItems)
    }

    @Test
    fun noTranscriptShortOrNothingFound() {
        assertNull(Summarizer.of(Meeting(id = "m", title = "t", startedAt = 0)))
        assertTrue(Summarizer.of(meeting(Speaker.YOU to "We decided. I'll do it."))!!.skipped)
        val none = Summarizer.of(meeting(Speaker.YOU to "The weather was nice and the coffee was good this morning."))!!
        assertEquals(Summary(false, emptyList(), emptyList()), none)
    }
}
