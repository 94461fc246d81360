/*
 * The window's single busy state: idle, importing a named file as item done of total, or
 * recording.
 */
package ui

/** What the window is busy with. */
sealed interface AppState {
    data object Idle : AppState
    data class Importing(val name: String, val done: Int, val total: Int) : AppState
    data object Recording : AppState
}
