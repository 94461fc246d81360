package com.lannotro.murmur

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import java.awt.Window

/**
 * Recolors a window's native Windows chrome — dark mode, title bar background,
 * title text and border — through the DWM (Desktop Window Manager) API via JNA.
 *
 * If dwmapi cannot be loaded or the window has no native handle, nothing is done.
 * The result of each attribute call is ignored.
 */
object DwmWindowTinter {

    private interface DwmLibrary : Library {
        fun DwmSetWindowAttribute(hwnd: Pointer, attribute: Int, pvAttribute: IntByReference, cbAttribute: Int): Int
    }

    /**
     * Loading is attempted once. A failure is kept as null, so later calls return at once.
     */
    private val dwmApi: DwmLibrary? by lazy {
        runCatching { Native.load("dwmapi", DwmLibrary::class.java) }.getOrNull()
    }

    fun applyWindowTheme(
        window: Window,
        isDark: Boolean,
        captionColor: Color,
        titleTextColor: Color,
        borderColor: Color,
    ) {
        val api = dwmApi ?: return
        // Any failure to get the handle, or a null handle, skips all attributes.
        val hwnd = runCatching { Native.getWindowPointer(window) }.getOrNull() ?: return
        setAttribute(api, hwnd, 20, if (isDark) 1 else 0) // DWMWA_USE_IMMERSIVE_DARK_MODE
        setAttribute(api, hwnd, 35, captionColor.toColorRef()) // DWMWA_CAPTION_COLOR — Windows 11
        setAttribute(api, hwnd, 36, titleTextColor.toColorRef()) // DWMWA_TEXT_COLOR — Windows 11
        setAttribute(api, hwnd, 34, borderColor.toColorRef()) // DWMWA_BORDER_COLOR — Windows 11
    }

    // Converts ARGB to a Windows COLORREF (0x00BBGGRR).
    private fun Color.toColorRef(): Int {
        // For example, 0xFF112233 gives r=0x11, g=0x22, b=0x33 and returns 0x00332211. Alpha is
        // dropped.
        val argb = toArgb()
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        return (b shl 16) or (g shl 8) or r
    }

    /**
     * The size is 4 because every value passed is a 32-bit int.
     */
    private fun setAttribute(api: DwmLibrary, hwnd: Pointer, attribute: Int, value: Int): Int =
        api.DwmSetWindowAttribute(hwnd, attribute, IntByReference(value), 4)
}
