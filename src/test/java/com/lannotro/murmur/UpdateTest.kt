/*
 * Tests the update path: UpdateChecker reading release feeds and comparing versions, AppUpdater
 * refusing downloads that don't match, and the --update command. Feeds and the disk image are
 * served from loopback with serveFiles. AppUpdater gets a run function and a quit function, so no
 * real command runs and quitting fails the test.
 */
package com.lannotro.murmur

import com.lannotro.murmur.updates.ReleaseFile
import com.lannotro.murmur.updates.UpdateChecker
import com.lannotro.murmur.updates.UpdateChecker.Result
import com.lannotro.murmur.updates.UpdateException
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdateTest {
    @Test
    fun `the checker answers as the feed says`() = runBlocking {
        // new.json carries an extra key "x" beside the ones the checker reads. same.json names an
        // equal version, bad.json isn't JSON, and gone.json isn't served, so it gets a 404.
        val (server, url) = serveFiles(
            mapOf(
                "/new.json" to """{"version":"1.10","url":"$url0","file":{"size":4,"sha256":"ab","urls":["$url0"]},"x":1}""",
                "/same.json" to """{"version":"1.9.0","url":"$url0"}""",
                "/bad.json" to "<html>",
            ).mapValues { it.value.toByteArray() },
        )
        try {
            // The expected update holds the feed's version, its file entry (size, digest, urls)
            // and its page url.
            val update = UpdateChecker.Update("1.10", ReleaseFile(4, "ab", listOf(url0)), url0)
            assertEquals(Result.Available(update), UpdateChecker("$url/new.json", "1.9").check())
            // "1.9.0" and "1.9" count as equal, so the result is UpToDate.
            assertEquals(Result.UpToDate, UpdateChecker("$url/same.json", "1.9").check())
            // A feed that isn't JSON and a missing feed both give Failed.
            assertEquals(Result.Failed, UpdateChecker("$url/bad.json", "1.9").check())
            assertEquals(Result.Failed, UpdateChecker("$url/gone.json", "1.9").check())
        } finally {
            server.stop(0)
        }
        // Versions are compared part by part as numbers, so 1.10 is newer than 1.9. A missing part
        // counts as zero, so 1.4.1 is newer than 1.4, while 1.4 and 1.4.0 are equal.
        assertTrue(UpdateChecker.isNewer("1.10", "1.9") && UpdateChecker.isNewer("2", "1.9.9") && UpdateChecker.isNewer("1.4.1", "1.4"))
        assertFalse(UpdateChecker.isNewer("1.4", "1.4.0") || UpdateChecker.isNewer("1.4.0", "1.4") || UpdateChecker.isNewer("1.9", "1.10"))
    }

    @Test
    fun `the Mac installer refuses a download that doesn't match the release`(@TempDir tmp: File) = runBlocking {
        val bundle = File(tmp, "Applications/Murmur.app").apply { mkdirs() }
        // run answers every command with exit 0, and for codesign with a TeamIdentifier line. quit
        // fails the test if it is ever called.
        val updater = AppUpdater(
            bundle, File(tmp, "updates"), "1.0", "test",
            run = { cmd, _ -> 0 to if (cmd[0].endsWith("codesign")) "TeamIdentifier=TEAM12345" else "" },
            quit = { fail("quit") },
        )
        val dmg = "a disk image".toByteArray()
        // The SHA-256 of the image bytes, as lowercase hex.
        val sha = MessageDigest.getInstance("SHA-256").digest(dmg).joinToString("") { "%02x".format(it) }
        val (server, url) = serveFiles(mapOf("/m.dmg" to dmg))
        try {
            // checkUpdatable returning null is taken as a bundle it will update.
            assertNull(updater.checkUpdatable())
            // Three releases: size one byte too large, a wrong digest, and both right.
            for ((size, digest) in listOf(dmg.size + 1L to sha, dmg.size.toLong() to "0".repeat(64), dmg.size.toLong() to sha)) {
                val e = assertThrows(UpdateException::class.java) {
                    runBlocking { updater.downloadRelease("1.1", ReleaseFile(size, digest, listOf("$url/m.dmg"))) {} }
                }
                // The matching download gets as far as opening the image, which holds no app.
                val expected = if (digest == sha && size == dmg.size.toLong()) "The download doesn't contain Murmur" else "The download didn't match the release"
                assertTrue(e.message!!.startsWith(expected), e.message)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `--update says this copy doesn't update itself`(@TempDir data: File) {
        // A copy started from the class path reports it doesn't update itself and exits with 1.
        val run = runMurmur(data, "--update")
        assertEquals(1, run.exit)
        assertTrue(run.err.contains("This copy doesn't update itself"), run.err)
    }

    /**
     * Appears only in feed text and in the expected results.
     */
    private val url0 = "https://example.com/murmur"
}
