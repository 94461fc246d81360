package ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The height reserved at the top for the macOS title bar; zero elsewhere. */
val LocalTitleBarHeight = compositionLocalOf<Dp> { 0.dp }

/** Whether the settings' [theme] draws dark. */
fun isDarkTheme(theme: String): Boolean = theme == "dark"
