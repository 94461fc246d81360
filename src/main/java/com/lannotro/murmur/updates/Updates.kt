/*
 * Declares the installer contract the update flow uses and the serialisable records it exchanges:
 * the release file the feed describes, the result the install script leaves behind, and an
 * exception type for update failures.
 */
package com.lannotro.murmur.updates

import kotlinx.serialization.Serializable

/** Installs a newer release over the running copy. */
interface UpdateInstaller {
    /** Null when this copy can install; otherwise why not. */
    fun checkUpdatable(): String?
    suspend fun downloadRelease(version: String, release: ReleaseFile, onProgress: (Float) -> Unit)
    fun install(version: String, reopen: Boolean)
    fun readResult(): InstallResult?
}

/** The outcome the install script writes. */
@Serializable
data class InstallResult(val version: String, val ok: Boolean, val reason: String? = null)

/**
 * Decoded from the file object in the release feed: its size, its SHA-256 digest and a list of
 * addresses.
 */
@Serializable
data class ReleaseFile(val size: Long, val sha256: String, val urls: List<String>)

class UpdateException(message: String) : Exception(message)
