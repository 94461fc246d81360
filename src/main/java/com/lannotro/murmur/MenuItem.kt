/*
 * Holds one menu entry: its label, shortcut key, enabled flag and action.
 */
package com.lannotro.murmur

import androidx.compose.ui.input.key.Key

class MenuItem(
    val label: String,
    val key: Key,
    val enabled: Boolean,
    val run: () -> Unit,
)
