package ui

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import javax.imageio.ImageIO

/** The window and taskbar icon. */
fun AppIconPainter(): Painter =
    BitmapPainter(ImageIO.read(AppState::class.java.getResource("/icon.png")).toComposeImageBitmap())
