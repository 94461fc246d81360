package shared

import androidx.compose.runtime.compositionLocalOf

/** True while files are dragged over the window. */
val LocalDragActive = compositionLocalOf { false }
