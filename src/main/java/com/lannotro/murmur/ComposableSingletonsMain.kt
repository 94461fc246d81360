/*
 * Holds the application's root content as a single lambda that passes its ApplicationScope to
 * MainWindow.
 */
package com.lannotro.murmur

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

internal object ComposableSingletonsMain {
    val mainContent: @Composable (ApplicationScope.() -> Unit) = {
        MainWindow(this)
    }
}
