package com.lannotro.murmur

import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

// Entering or leaving full screen resizes the window, so re-check the placement on resize.
internal class FullScreenListener(
    private val onChange: (Boolean) -> Unit,
    private val window: ComposeWindow,
) : ComponentAdapter() {
    /**
     * Fires on every resize, so onChange may get the same value repeatedly. Writing an equal value
     * to the state does not recompose.
     */
    override fun componentResized(event: ComponentEvent) {
        onChange(isFullScreen(window))
    }
}
