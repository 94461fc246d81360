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

/** Maps Ctrl-only key presses to the bound [MenuItem]s the registry dispatches on. */
class ShortcutRegistry {
  /**
   * Replaced as a whole by setBindings. When two items share a key, the earlier one in the list
   * wins.
   */
  private var bindings: List<MenuItem> = emptyList()

  fun setBindings(items: List<MenuItem>) {
    bindings = items
  }

  /** Wire this as a window's `onPreviewKeyEvent`; returns true when a binding handled the event. */
  fun onKeyEvent(event: KeyEvent): Boolean {
    // Any extra modifier, such as Ctrl+Shift, makes this false, so no binding fires.
    val ctrlOnly = event.isCtrlPressed && !event.isShiftPressed &&
      !event.isAltPressed && !event.isMetaPressed
    return dispatchKey(event.key, event.type == KeyEventType.KeyDown, ctrlOnly)
  }

  /** Runs the first enabled binding for [key] when the key goes down with only Ctrl held. */
  fun dispatchKey(key: Key, keyDown: Boolean, shortcutOnly: Boolean): Boolean {
    // Key-up events return false, so they still reach other handlers.
    if (!keyDown) return false
    if (!shortcutOnly) return false

    // Disabled items are skipped, so a later enabled item on the same key can still fire.
    val item = bindings.firstOrNull { it.key == key && it.enabled } ?: return false
    item.run()
    return true
  }
}
