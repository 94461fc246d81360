/*
 * Keeps the licence ledger as a single text file, read whole and replaced whole through the
 * kotlinx-io system file system.
 */
package com.lannotro.murmur

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.io.writeString

/** Reads and writes the licence ledger file. */
object LicenseStore {
    /** The ledger's text, or null before the first run wrote one. */
    fun read(path: Path): String? =
        if (SystemFileSystem.exists(path)) SystemFileSystem.source(path).buffered().use { it.readString() } else null

    /** Replaces the ledger with [text]. */
    fun write(path: Path, text: String) {
        // Missing parent folders are created first, so the temp file beside the ledger can be
        // opened in the same folder.
        path.parent?.let { SystemFileSystem.createDirectories(it) }
        // Written aside and moved into place, so a crash never leaves half a ledger.
        val temp = Path(path.toString() + ".tmp")
        SystemFileSystem.sink(temp).buffered().use { it.writeString(text) }
        SystemFileSystem.atomicMove(temp, path)
    }
}
