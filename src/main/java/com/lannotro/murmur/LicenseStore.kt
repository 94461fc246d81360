package com.lannotro.murmur

import kotlinx.io.files.Path

/** Reads and writes the licence ledger file. */
object LicenseStore {
    fun read(path: Path): String? = TODO()
    fun write(path: Path, text: String) { TODO() }
}
