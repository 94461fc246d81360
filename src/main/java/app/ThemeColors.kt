/*
 * Fixed light and dark colours for the window's background, text and borders.
 */
package app

import androidx.compose.ui.graphics.Color

/** The window's colours in each theme. */
object ThemeColors {
    val lightBackground = Color(0xFFF7F7F5)
    val lightText = Color(0xFF1E1E1E)
    val lightBorder = Color(0xFFD0D0CC)
    val darkBackground = Color(0xFF1F1F22)
    val darkText = Color(0xFFEDEDED)
    val darkBorder = Color(0xFF3A3A3F)
}
