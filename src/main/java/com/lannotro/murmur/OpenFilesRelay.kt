package com.lannotro.murmur

import java.awt.Desktop
import java.awt.desktop.OpenFilesEvent
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/** Relay from AWT's OpenFilesHandler callback to a coroutine Flow. */
object OpenFilesRelay {
  /**
   * With UNLIMITED capacity, files opened before anyone collects are buffered rather than dropped.
   */
  private val openFilesChannel = Channel<List<File>>(Channel.UNLIMITED)
  /**
   * receiveAsFlow hands each batch to only one collector, even when several collect.
   */
  val openFiles: Flow<List<File>> = openFilesChannel.receiveAsFlow()

  /**
   * Register the AWT OpenFilesHandler so opened files land in our Channel.
   * No-op where the desktop or the APP_OPEN_FILE action is unsupported.
   */
  fun registerOpenFileHandler() {
    if (!Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (!desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) return
    desktop.setOpenFileHandler { onOpenFiles(it) }
  }

  /** The OpenFilesHandler callback body. */
  private fun onOpenFiles(event: OpenFilesEvent) {
    // The trySend result is ignored.
    openFilesChannel.trySend(event.files.toList())
  }
}
