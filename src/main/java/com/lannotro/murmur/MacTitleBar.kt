/*
 * Tracks a Compose window's full-screen state and applies macOS title bar client properties.
 * rememberMacFullScreen seeds its state from the current placement, registers a resize listener
 * that writes each new value into that state, and removes the listener through the returned
 * closure when the effect is disposed.
 */
package com.lannotro.murmur

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import javax.swing.JFrame

val TitleBarHeight = 28.dp

@Composable
fun rememberMacFullScreen(window: ComposeWindow): Boolean {
    // Keyed on window, so a different window gets fresh state.
    val state = remember(window) { mutableStateOf(isFullScreen(window)) }
    DisposableEffect(window) {
        val dispose = addFullScreenListener(window) { state.value = it }
        DisposeAction(dispose)
    }
    return state.value
}

@Composable
fun MacUnifiedTitleBar(window: JFrame) {
    // Let the content extend under a transparent macOS title bar without the title text.
    remember(window) {
        // Runs once per window, as remember caches on that key.
        window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
        window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
        window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
    }
}

fun isFullScreen(window: ComposeWindow): Boolean =
    window.placement == WindowPlacement.Fullscreen

fun addFullScreenListener(
    window: ComposeWindow,
    onChange: (Boolean) -> Unit,
): () -> Unit {
    val listener = FullScreenListener(onChange, window)
    window.addComponentListener(listener)
    // Callers must run this closure to detach the listener.
    return { window.removeComponentListener(listener) }
}
