package model

import kotlinx.serialization.Serializable

/** The stored settings. */
@Serializable
data class AppState(
    /** "light" or "dark". */
    val theme: String = "light",
    /** The speech model id; null for the default. */
    val model: String? = null,
    /** The transcription language; null for automatic. */
    val language: String? = null,
    /** The AI summary model id; null lets the engine pick. */
    val summaryTier: String? = null,
    /** Whether AI assistants may read the meetings over MCP. */
    val autoStart: Boolean = false,
)
