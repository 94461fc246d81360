/*
 * Holds the app settings in memory as a StateFlow backed by a JSON file. Every write saves the
 * file first and then publishes the new value to collectors.
 */
package com.lannotro.murmur

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import model.AppState

/** The settings, kept as JSON in [file]. */
class SettingsStore(private val file: File) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }
    /**
     * Declared after json, because read uses json when the store is constructed.
     */
    private val state = MutableStateFlow(read())
    val settings: StateFlow<AppState> = state.asStateFlow()

    /** Reads the file again, so a change another process saved is seen. */
    fun load(): AppState = read().also { state.value = it }

    /** Rewrites a stored file in the current form. */
    fun migrate() {
        // Decoding fills defaults for absent fields and drops unknown ones, and encodeDefaults
        // writes every field back. So the file ends up holding exactly the current fields.
        if (file.isFile) write(load())
    }

    /** Changes the settings and saves them at once. */
    fun update(change: (AppState) -> AppState) = synchronized(this) {
        // The lock keeps two updates from reading the same old value, which would lose one of the
        // changes.
        write(change(state.value))
    }

    /**
     * A missing or unparseable file gives the default settings instead of an error.
     */
    private fun read(): AppState =
        if (file.isFile) runCatching { json.decodeFromString<AppState>(file.readText()) }.getOrDefault(AppState()) else AppState()

    private fun write(settings: AppState) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(AppState.serializer(), settings))
        state.value = settings
    }
}
