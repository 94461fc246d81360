/*
 * Adapts desktop AWT and Swing services for the app: taskbar attention, opening links, the
 * clipboard, OS-specific permission guidance and native file dialogs for importing audio and
 * exporting. The settings, call source and calendar store are read again from AppContext on every
 * access. Audio import and both export methods go through showDialog, which runs the dialog on the
 * Swing thread and remembers the last chosen directory. File writing runs on the IO dispatcher.
 */
package com.lannotro.murmur

import com.lannotro.murmur.meeting.MeetingFormats.DocumentFormat
import com.lannotro.murmur.meeting.MeetingFormats.MeetingContent
import model.AppSource
import model.AppState
import model.PermissionInfo
import model.PermissionType
import shared.LicenseResult
import com.lannotro.murmur.CalendarPermissions.PermissionChecker as CalendarStore
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.FilenameFilter
import java.net.URI
import javax.swing.filechooser.FileSystemView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

class DesktopPlatform(private val frame: Frame) : LinkOpener {

	val settings: AppState get() = AppContext.current.settings
	val callSource: AppSource? get() = AppContext.current.callSource
	val calendarStore: CalendarStore? get() = AppContext.current.calendarStore

	fun requestAttention() {
		// Nothing is done when the window already has focus or the platform has no taskbar.
		if (frame.isFocused || !Taskbar.isTaskbarSupported()) return
		val taskbar = Taskbar.getTaskbar()
		// Flashing this window is preferred, with app-wide attention as the fallback; any
		// exception from either is swallowed.
		runCatching {
			when {
				taskbar.isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW) ->
					taskbar.requestWindowUserAttention(frame)

				taskbar.isSupported(Taskbar.Feature.USER_ATTENTION) ->
					taskbar.requestUserAttention(true, false)
			}
		}
	}

	/**
	 * Both properties are read once at construction, and the version falls back to "dev" when
	 * jpackage.app-version is unset.
	 */
	val appPath: String? = System.getProperty("jpackage.app-path")
	val appVersion: String = System.getProperty("jpackage.app-version") ?: "dev"
	/**
	 * Platforms other than macOS and Windows get no permission entries.
	 */
	val permissions: List<PermissionInfo> = when {
		isMac() -> PermissionGuide.permissions
		isWindows() -> MicrophonePrivacyHelper.entries
		else -> emptyList()
	}
	val isMacOs: Boolean = isMac()
	val exportFormats: Set<DocumentFormat> by lazy { DocumentExporter.availableFormats }
	/**
	 * Shared by every dialog through showDialog, but read only on Windows, where it sets the
	 * starting folder.
	 */
	private var lastDirectory: String? = null
	val pasteShortcut: String = if (isMac()) "⌘V" else "Ctrl+V"
	/**
	 * Does nothing on platforms other than macOS and Windows.
	 */
	fun openPrivacySettings(permission: PermissionType) {
		when {
			isMac() -> PermissionGuide.openPrivacySettings(permission)
			isWindows() -> MicrophonePrivacyHelper.openPrivacySettings(permission)
		}
	}

	override fun openUrl(url: String) {
		// A malformed URL or a missing browser action is swallowed silently.
		runCatching { Desktop.getDesktop().browse(URI(url)) }
	}

	fun formatDateTime(millis: Long): String = DateFormatter.formatDateTime(millis)

	fun formatDayHeader(millis: Long): String = DateFormatter.formatDayHeader(millis)

	override suspend fun pickAudioFile(): LicenseResult? {
		val dialog = FileDialog(frame, "Import audio file", FileDialog.LOAD)
		dialog.filenameFilter = FilenameFilter { dir, name ->
			isAudioFile(dir, name)
		}
		val file = showDialog(dialog) ?: return null
		return LicenseResult(file.absolutePath, file.name)
	}

	suspend fun exportText(suggestedName: String, contents: String): Boolean {
		val target = pickExportFile(suggestedName) ?: return false
		// Unlike exportMeeting, a write exception reaches the caller here.
		withContext(Dispatchers.IO) { target.writeText(contents) }
		return true
	}

	suspend fun exportMeeting(
		suggestedName: String,
		format: DocumentFormat,
		content: MeetingContent,
	): Boolean {
		val target = pickExportFile(suggestedName) ?: return false
		// A failed export is logged and reported as false.
		return withContext(Dispatchers.IO) {
			runCatching { DocumentExporter.export(format, content, target) }
				.onFailure { System.err.println("export ${format.label()} failed: ${it.message}") }
				.isSuccess
		}
	}

	private suspend fun pickExportFile(suggestedName: String): File? {
		var baseName = suggestedName
		while (true) {
			val dialog = FileDialog(frame, "Export", FileDialog.SAVE)
			dialog.file = baseName
			val selected = showDialog(dialog) ?: return null
			// The chosen name gets the suggested extension; if that yields another existing file, ask again with it.
			val picked = File(selected.parentFile, appendExtension(suggestedName, selected.name))
			// For example, with suggested name "notes.md", typing "draft" gives "draft.md"; if
			// that file exists, the dialog reopens prefilled with "draft.md". A typed name that
			// already carries the extension is returned even when it exists.
			if (picked.name != selected.name && picked.exists()) {
				baseName = picked.name
				continue
			}
			return picked
		}
	}

	private suspend fun showDialog(dialog: FileDialog): File? = withContext(Dispatchers.Swing) {
		if (isWindows()) {
			val startDir = lastDirectory
				?: FileSystemView.getFileSystemView().defaultDirectory.path
			dialog.directory = startDir
		}
		// The dialog is modal, so this blocks until the user closes it.
		dialog.isVisible = true
		// Cancelling leaves the file null, so the result is null.
		val fileName = dialog.file ?: return@withContext null
		val dir = dialog.directory ?: return@withContext null
		lastDirectory = dir
		File(dir, fileName)
	}

	fun copyToClipboard(text: String) {
		Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
	}

	/**
	 * The directory is ignored; only the file name decides.
	 */
	private fun isAudioFile(dir: File, name: String): Boolean = MediaFileFilter.isMediaFile(name)
}
