package ui

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.loadImageBitmap

/** The window and taskbar icon. */
fun AppIconPainter(): Painter =
    BitmapPainter(AppState::class.java.getResourceAsStream("/icon.png")!!.use { loadImageBitmap(it) })
