/*
 * Keeps meetings as one pretty-printed JSON file each and mirrors them in a StateFlow sorted
 * newest first. Reads go through meetings(), which rescans the folder; add and update write the
 * file and then patch the list. All mutating calls synchronize on the source, and the monitor is
 * reentrant, so update can call add, which calls prepare.
 */
package com.lannotro.murmur.meeting

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

/** The stored meetings, one JSON file each under [dir]. */
class MeetingSource(private val dir: File) {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private val state = MutableStateFlow<List<Meeting>>(emptyList())

    /** Newest first; follows every change. */
    fun meetings(): StateFlow<List<Meeting>> = state.asStateFlow().also { prepare() }

    /**
     * all and find go through meetings(), so every lookup rescans the folder first.
     */
    fun all(): List<Meeting> = meetings().value

    fun find(id: String): Meeting? = all().firstOrNull { it.id == id }

    fun add(meeting: Meeting): Meeting = synchronized(this) {
        prepare()
        write(meeting)
        // An entry with the same id is replaced, not duplicated.
        state.update { (it.filter { m -> m.id != meeting.id } + meeting).sortedByDescending { m -> m.startedAt } }
        meeting
    }

    /** Null when the meeting is gone. */
    fun update(id: String, change: (Meeting) -> Meeting): Meeting? = synchronized(this) {
        // A meeting whose JSON file has gone counts as deleted; copy(id = id) keeps change from
        // moving it to another file.
        val current = find(id)?.takeIf { fileOf(id).isFile } ?: return null
        add(change(current).copy(id = id))
    }

    /** Reads the stored meetings again, so what other processes stored shows; a file that can't be read is skipped. */
    fun prepare(): Unit = synchronized(this) {
        state.value = dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { runCatching { json.decodeFromString<Meeting>(it.readText()) }.getOrNull() }
            .sortedByDescending { it.startedAt }
    }

    /** The folder where the meeting keeps its audio. */
    fun folderOf(id: String): File = File(dir, id).apply { mkdirs() }

    private fun fileOf(id: String) = File(dir, "$id.json")

    private fun write(meeting: Meeting) {
        dir.mkdirs()
        // Writing to a .tmp file first means a reader never sees a half-written meeting.
        val temp = File(dir, "${meeting.id}.json.tmp")
        temp.writeText(json.encodeToString(Meeting.serializer(), meeting))
        // File.renameTo won't replace an existing file on Windows; Files.move does.
        Files.move(temp.toPath(), fileOf(meeting.id).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
