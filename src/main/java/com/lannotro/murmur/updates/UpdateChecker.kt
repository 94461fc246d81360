/*
 * Fetches a JSON release feed and compares its version with the running one. check does the
 * request on the IO dispatcher and decodes the feed, ignoring extra keys. It maps network, HTTP or
 * parsing failures to Failed, and otherwise returns Available with the feed's version, page and
 * optional file, or UpToDate. isNewer compares dotted versions numerically, part by part.
 */
package com.lannotro.murmur.updates

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Reads the release feed at [feedUrl]. */
class UpdateChecker(private val feedUrl: String, private val currentVersion: String) {
    /**
     * file is null when the feed names no installer file, leaving only the download page in url.
     */
    data class Update(val version: String, val file: ReleaseFile?, val url: String)

    sealed interface Result {
        data object Failed : Result
        data object UpToDate : Result
        data class Available(val update: Update) : Result
    }

    /** The feed: the newest version, its download page, and the file the installer fetches, if any. */
    @Serializable
    private data class Feed(val version: String, val url: String, val file: ReleaseFile? = null)

    suspend fun check(): Result = withContext(Dispatchers.IO) {
        try {
            val connection = URI(feedUrl).toURL().openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            val text = try {
                // Returning from inside the try still runs the finally, so the connection is
                // closed on a non-200 answer too.
                if (connection.responseCode != 200) return@withContext Result.Failed
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
            // kotlinx.serialization decode errors are IllegalArgumentException subclasses, so they
            // land in the second catch.
            val feed = json.decodeFromString<Feed>(text)
            // Equal versions give UpToDate, and so does a feed version older than this copy.
            if (isNewer(feed.version, currentVersion)) Result.Available(Update(feed.version, feed.file, feed.url))
            else Result.UpToDate
        } catch (e: IOException) {
            Result.Failed
        } catch (e: IllegalArgumentException) {
            // A feed that isn't the expected JSON, or a feed address that isn't one.
            Result.Failed
        }
    }

    fun currentVersion(): String = currentVersion

    companion object {
        /**
         * ignoreUnknownKeys lets the feed carry fields that Feed does not declare.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Whether dotted version [a] is newer than [b]; missing parts count as 0, so "1.4" equals "1.4.0". */
        fun isNewer(a: String, b: String): Boolean {
            val x = parts(a)
            val y = parts(b)
            // Compares up to the longer list, padding the shorter with zeros: "1.10" against "1.9"
            // is [1,10] against [1,9], so 1.10 is newer, while "1.4" against "1.4.0" runs out
            // equal.
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c > 0
            }
            // All parts equal means not newer.
            return false
        }

        // Each part's leading digits, so "2-beta" reads as 2.
        private fun parts(version: String) = version.trim().split('.').map { it.takeWhile(Char::isDigit).toLongOrNull() ?: 0 }
    }
}
