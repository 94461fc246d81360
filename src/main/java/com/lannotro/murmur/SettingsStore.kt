package com.lannotro.murmur

import java.io.File
import kotlinx.coroutines.flow.StateFlow
import model.AppState

/** The settings, kept as JSON in [file]. */
class SettingsStore(private val file: File) {
    val settings: StateFlow<AppState> = TODO()
    fun load(): AppState = TODO()
    /** Rewrites a stored file in the current form. */
    fun migrate() { TODO() }
    fun update(change: (AppState) -> AppState) { TODO() }
}
