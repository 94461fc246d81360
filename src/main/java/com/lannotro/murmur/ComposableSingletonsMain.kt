package com.lannotro.murmur

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

internal object ComposableSingletonsMain {
    /**
     * Kept in one val so every access returns the same lambda instance.
     */
    private val lambda1: @Composable (ApplicationScope.() -> Unit)  = {
        MainWindow(this)
    }

    val getMainContent: @Composable (ApplicationScope.() -> Unit)
        get() = lambda1
}
