package com.lannotro.murmur.updates

/** Reads the release feed at [feedUrl]. */
class UpdateChecker(private val feedUrl: String, private val currentVersion: String) {
    data class Update(val version: String, val file: ReleaseFile?, val url: String)

    sealed interface Result {
        data object Failed : Result
        data object UpToDate : Result
        data class Available(val update: Update) : Result
    }

    suspend fun check(): Result = TODO()

    fun currentVersion(): String = currentVersion

    companion object {
        /** Whether dotted version [a] is newer than [b]. */
        fun isNewer(a: String, b: String): Boolean = TODO()
    }
}
