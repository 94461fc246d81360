package com.lannotro.murmur

import shared.LicenseResult
import app.MurmurViewModel
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File

/**
 * Filters external file drop / clipboard paste inputs down to supported media.
 *
 * The names of unsupported files are collected in the returned pair's `second` list.
 */
object MediaFileFilter {
    private val mediaExtensions = setOf(
        "wav", "m4a", "mp3", "aac", "aif", "aiff", "caf",
        "mp4", "mov",
        "flac", "ogg", "opus", "oga",
    )

    /**
     * Case-insensitive match on the text after the last dot: "Clip.MP3" gives "mp3" and passes,
     * while "README" has no dot, gives "" and fails.
     */
    fun isMediaFile(path: String): Boolean =
        path.substringAfterLast('.', "").lowercase() in mediaExtensions

    /**
     * Split into (queueable media results, rejected unsupported-file names).
     * Non-media entries are returned as file names only.
     */
    fun splitMediaFiles(files: List<File>): Pair<List<LicenseResult>, List<String>> {
        // Directories and missing paths fail isFile and are rejected even when their name has a
        // media extension.
        val (media, other) = files.partition { it.isFile && isMediaFile(it.name) }
        return Pair(
            media.map { LicenseResult(it.absolutePath, it.name) },
            other.map { it.name },
        )
    }

    /**
     * Passes the supported media and the rejected file names to the view model.
     * Returns true if any media file was passed on.
     */
    fun dispatchFiles(viewModel: MurmurViewModel, files: List<File>): Boolean {
        val (media, rejected) = splitMediaFiles(files)
        // Called even when no media passed, so the rejected names still reach the view model.
        viewModel.enqueueFiles(media, true, rejected)
        return media.isNotEmpty()
    }

    /**
     * Read any files currently sitting on the clipboard. Returns an empty list
     * if the clipboard has no file flavor or the files cannot be read.
     */
    fun readClipboardFiles(clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard): List<File> =
        runCatching {
            if (!clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
                return@runCatching emptyList<File>()
            }
            readTransferableFiles(clipboard.getContents(null))
        }.getOrElse { emptyList() }

    /**
     * A null transferable or any exception from getTransferData yields an empty list, and entries
     * that are not File are dropped.
     */
    fun readTransferableFiles(transferable: Transferable?): List<File> =
        runCatching {
            (transferable?.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>)
                ?.filterIsInstance<File>()
                .orEmpty()
        }.getOrElse { emptyList() }
}
