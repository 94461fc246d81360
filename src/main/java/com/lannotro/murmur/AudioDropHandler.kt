/*
 * Turns the platform paste shortcut into a file drop. onKeyEvent checks the modifiers, then
 * handlePasteKey reads the clipboard and hands its files to the callback set through setOnDrop. It
 * returns false when nothing is handled, so the key passes on.
 */
package com.lannotro.murmur

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import java.io.File

class AudioDropHandler(
    private val clipboardFiles: () -> List<File> = { MediaFileFilter.readClipboardFiles() },
) {
    private var onDrop: ((List<File>) -> Boolean)? = null

    fun setOnDrop(onDrop: ((List<File>) -> Boolean)?) {
        this.onDrop = onDrop
    }

    fun onKeyEvent(event: KeyEvent): Boolean {
        // When isMac() holds, Meta without Ctrl is required, otherwise Ctrl without Meta; holding
        // Shift or Alt always rules the shortcut out.
        val isPasteShortcut = !event.isShiftPressed &&
            !event.isAltPressed &&
            if (isMac()) event.isMetaPressed && !event.isCtrlPressed else event.isCtrlPressed && !event.isMetaPressed
        return handlePasteKey(event.key, event.type == KeyEventType.KeyDown, isPasteShortcut)
    }

    fun handlePasteKey(key: Key, isDown: Boolean, isPasteShortcut: Boolean): Boolean {
        if (key != Key.V || !isDown || !isPasteShortcut) return false
        val onDrop = onDrop ?: return false
        val files = clipboardFiles()
        // Once one entry is an existing media file, the whole clipboard list is passed on, not
        // just the matches.
        if (files.none { it.isFile && MediaFileFilter.isMediaFile(it.name) }) return false
        return onDrop(files)
    }
}
