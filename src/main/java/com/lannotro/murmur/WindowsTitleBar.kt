/*
 * Colors a desktop window's title bar to match the app's dark or light theme. The composable
 * starts a LaunchedEffect that first suspends in awaitWindowOpened until the AWT window is
 * displayable, then hands the window and the matching ThemeColors caption, text and border colors
 * to DwmWindowTinter.applyWindowTheme. awaitWindowOpened turns AWT's listener callback into a
 * coroutine resume, using a one-shot WindowAdapter that is removed on either the open event or
 * cancellation.
 */
package com.lannotro.murmur

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.ThemeColors
import kotlin.coroutines.resume

/**
 * Applies the dark or light title bar colors to [window] once the window has
 * been opened.
 */
@Composable
fun WindowsTitleBarColors(window: java.awt.Window, dark: Boolean) {
    // Keyed on dark, so switching theme cancels any pending wait and re-applies with the other
    // palette.
    LaunchedEffect(dark) {
        // The colors are applied only after the window is displayable.
        awaitWindowOpened(window)
        if (dark) {
            DwmWindowTinter.applyWindowTheme(
                window,
                isDark = true,
                captionColor = ThemeColors.darkBackground,
                titleTextColor = ThemeColors.darkText,
                borderColor = ThemeColors.darkBorder,
            )
        } else {
            DwmWindowTinter.applyWindowTheme(
                window,
                isDark = false,
                captionColor = ThemeColors.lightBackground,
                titleTextColor = ThemeColors.lightText,
                borderColor = ThemeColors.lightBorder,
            )
        }
    }
}

private suspend fun awaitWindowOpened(window: java.awt.Window) {
    // Returns at once when the window is already displayable; otherwise suspends until its first
    // windowOpened event.
    if (!window.isDisplayable) {
        // suspendCancellableCoroutine is what lets the effect's cancellation reach
        // invokeOnCancellation below and detach the listener.
        kotlinx.coroutines.suspendCancellableCoroutine<Unit> { cont ->
            val listener = object : java.awt.event.WindowAdapter() {
                override fun windowOpened(e: java.awt.event.WindowEvent) {
                    // The listener removes itself so it resumes the continuation only once;
                    // cancellation below removes it if the effect ends before the window opens.
                    window.removeWindowListener(this)
                    cont.resume(Unit)
                }
            }
            window.addWindowListener(listener)
            cont.invokeOnCancellation { window.removeWindowListener(listener) }
        }
    }
}
