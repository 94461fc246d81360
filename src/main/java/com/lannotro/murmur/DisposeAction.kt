/*
 * Wraps a callback as a Compose effect result that runs it on disposal.
 */
package com.lannotro.murmur

import androidx.compose.runtime.DisposableEffectResult

internal class DisposeAction(private val action: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        action()
    }
}
