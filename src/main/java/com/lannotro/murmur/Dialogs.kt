/*
 * Draws the settings, licence and tour dialogs, each in its own window themed from the saved
 * settings through ThemedDialog, and the small controls they share. The settings dialog writes
 * every change straight to the settings store; a speech model missing from the computer is
 * downloaded first and chosen only once the download completes, one download at a time. The
 * licence dialog shows the status flow and calls the licence manager to activate or remove a key,
 * disabling its buttons while a call runs. The tour steps through a fixed list of title and text
 * pairs.
 */
package com.lannotro.murmur

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.lannotro.murmur.licensing.ActivationResult
import com.lannotro.murmur.licensing.LicenseManager
import com.lannotro.murmur.licensing.LicenseStatus
import com.lannotro.murmur.meeting.SpeechModels
import com.lannotro.murmur.summary.SummaryModel
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ui.isDarkTheme

/** The transcription languages offered besides automatic detection. */
private val languages = listOf("en", "de", "fr", "es", "it", "nl")

/** File › Settings: everything in [settings] is saved as soon as it is changed. */
@Composable
fun SettingsDialog(settings: SettingsStore, speechModels: SpeechModels, platform: DesktopPlatform, onClose: () -> Unit) {
    val state by settings.settings.collectAsState()
    val scope = rememberCoroutineScope()
    // Listed once while the dialog is open, so the rows don't change under the user.
    val models = remember { speechModels.models() }
    // The speech model being downloaded and its progress from 0 to 1.
    var download by remember { mutableStateOf<Pair<String, Float>?>(null) }
    var downloadError by remember { mutableStateOf<String?>(null) }

    // A model that isn't on this computer yet is downloaded first and chosen once it is complete.
    fun choose(id: String) {
        // An installed model is chosen at once, with no download.
        if (speechModels.isInstalled(id)) {
            settings.update { it.copy(model = id) }
            return
        }
        scope.launch {
            // A new attempt clears the previous error.
            downloadError = null
            download = id to 0f
            try {
                speechModels.download(id).collect { download = id to it }
                // Chosen only after the download completes; a failure leaves the previous model
                // chosen.
                settings.update { it.copy(model = id) }
            } catch (e: CancellationException) {
                // Rethrown so that closing the dialog, which cancels its scope, isn't reported as
                // a failed download.
                throw e
            } catch (e: Exception) {
                downloadError = "The download failed: ${e.message}"
            } finally {
                // Always cleared, which enables the other rows again.
                download = null
            }
        }
    }

    ThemedDialog("Settings", state.theme, DpSize(580.dp, 600.dp), onClose) {
        Heading("Appearance")
        Choices(listOf("light" to "Light", "dark" to "Dark"), state.theme) { theme -> settings.update { it.copy(theme = theme) } }

        Heading("Speech model")
        // With no model set, the default is ticked, though the setting stays null until the user
        // picks one.
        val chosen = state.model ?: speechModels.defaultModel()
        models.forEach { model ->
            // A fixed height, so a row doesn't shrink when its button gives way to the progress.
            Row(Modifier.height(32.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Ignored while any download runs, so only one runs at a time.
                Check(model.id == chosen) { if (download == null) choose(model.id) }
                Label("${model.title} (${model.sizeMb} MB)")
                // Progress only for the row whose model is downloading.
                val progress = download?.takeIf { it.first == model.id }?.second
                // A downloading row shows its percent; a model that isn't installed offers
                // Download, disabled while another downloads; an installed one shows nothing more.
                when {
                    progress != null -> Label("Downloading… ${(progress * 100).toInt()}%", size = 12.sp)
                    !speechModels.isInstalled(model.id) -> Action("Download", enabled = download == null) { choose(model.id) }
                }
            }
        }
        downloadError?.let { Label(it, size = 12.sp) }

        Heading("Language")
        Choices(
            listOf(null to "Automatic") + languages.map { it to Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) },
            state.language,
        ) { language -> settings.update { it.copy(language = language) } }

        Heading("AI summary model")
        // null stands for Automatic, which leaves the choice to the summary engine.
        Choices(listOf(null to "Automatic") + SummaryModel.all().map { it.id to it.label }, state.summaryTier) { tier ->
            settings.update { it.copy(summaryTier = tier) }
        }

        Heading("AI assistants")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The box reads and writes the autoStart setting.
            Check(state.autoStart) { on -> settings.update { it.copy(autoStart = on) } }
            Label("Let AI assistants read my meetings")
        }
        Label("Assistants that start Murmur with --mcp can list, read and search your meetings only while this is on.", size = 12.sp)

        // The section appears only when the platform lists permissions.
        if (platform.permissions.isNotEmpty()) {
            Heading("Permissions")
            platform.permissions.forEach { permission ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Label(permission.name, bold = true)
                    Label(permission.reason, size = 12.sp)
                    Label(permission.settingsPath, size = 12.sp)
                    // Opens the system's privacy settings for this permission's type.
                    Action("Open System Settings") { platform.openPrivacySettings(permission.type) }
                }
            }
        }
    }
}

/** Help › License…: the licence status, a key to activate and removing the key. */
@Composable
fun LicenseDialog(licenses: LicenseManager, onClose: () -> Unit) {
    val settings by AppContext.settingsStore.settings.collectAsState()
    val status by licenses.digestKey.collectAsState()
    val scope = rememberCoroutineScope()
    var key by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    ThemedDialog("License", settings.theme, DpSize(500.dp, 300.dp), onClose) {
        // A local copy, since a delegated property can't be smart cast in the when below.
        val current = status
        Label(
            when (current) {
                // null while the status isn't known yet.
                null -> "Checking the license…"
                is LicenseStatus.Trial -> "Free trial: ${current.daysLeft} ${if (current.daysLeft == 1) "day" else "days"} left"
                is LicenseStatus.Licensed -> "Licensed to ${current.info.name}"
                is LicenseStatus.Lapsed -> sentence(current.reason.message)
                LicenseStatus.NoLicense -> "The free trial has ended"
            },
            size = 16.sp,
            bold = true,
        )
        // A licence shows its plan and the removal button; any other status shows the key entry.
        if (current is LicenseStatus.Licensed) {
            Label(current.info.plan + if (current.monthly) " (monthly)" else "")
            Action("Remove license", enabled = !busy) {
                scope.launch {
                    busy = true
                    // A true result clears the message; false shows the explanation below.
                    message = if (licenses.removeLicense()) null
                    else "The license was removed from this computer, but the store couldn't be reached to free its place."
                    busy = false
                }
            }
        } else {
            Label("License key")
            KeyField(key) { key = it }
            // Enabled only when the key isn't blank and no call is running; the key is trimmed
            // before it is sent.
            Action("Activate", enabled = !busy && key.isNotBlank(), primary = true) {
                scope.launch {
                    busy = true
                    // Activation clears both the key and the message; a refusal shows the
                    // manager's message as a sentence.
                    message = when (val result = licenses.activate(key.trim())) {
                        is ActivationResult.Activated -> null.also { key = "" }
                        is ActivationResult.Refused -> sentence(result.message)
                    }
                    busy = false
                }
            }
        }
        message?.let { Label(it, size = 12.sp) }
    }
}

/** The licence manager's messages are phrases; shown alone they start with a capital. */
private fun sentence(message: String) = message.replaceFirstChar { it.uppercase() }

/**
 * The paste shortcut on the import page is chosen by isMac() once, when the list is built.
 */
private val tourPages = listOf(
    "Record a meeting" to "Choose File › New Recording when a call starts. Murmur records your microphone and the other " +
        "side of the call, and writes the transcript on this computer when you stop.",
    "Import a recording" to "Bring in an audio or video file with File › Import Audio File…, by dropping it on the " +
        "window, or by pasting it (${if (isMac()) "⌘V" else "Ctrl+V"}).",
    "AI summary" to "Each meeting can get an AI summary with its key points and action items, written by a model " +
        "that runs on this computer. Settings picks the model's size.",
    "AI assistants" to "Turn on AI assistant access in Settings to let assistants that speak MCP list, read and " +
        "search your meetings. It stays off until you turn it on.",
)

/** Help › Show the Tour: a few short pages on what Murmur does. */
@Composable
fun TourDialog(onClose: () -> Unit) {
    val settings by AppContext.settingsStore.settings.collectAsState()
    // A zero-based index; the counter shows it plus one.
    var page by remember { mutableStateOf(0) }

    ThemedDialog("Welcome to Murmur", settings.theme, DpSize(520.dp, 270.dp), onClose) {
        // The buttons keep the index between 0 and the last page.
        val (title, text) = tourPages[page]
        Label(title, size = 18.sp, bold = true)
        // A fixed height keeps the buttons in place from page to page.
        Label(text, Modifier.height(110.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Label("${page + 1} / ${tourPages.size}", size = 12.sp)
            Spacer(Modifier.weight(1f))
            // Disabled on the first page, so the index never goes below 0.
            Action("Back", enabled = page > 0) { page-- }
            // On the last page, Done takes the place of Next and closes the dialog.
            if (page < tourPages.lastIndex) Action("Next", primary = true) { page++ }
            else Action("Done", primary = true, onClick = onClose)
        }
    }
}

/** A dialog window drawn in [theme]; a dialog is its own window, so it sets the palette itself. */
@Composable
private fun ThemedDialog(title: String, theme: String, size: DpSize, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Each dialog opens at the size its caller gives.
    DialogWindow(onCloseRequest = onClose, state = rememberDialogState(size = size), title = title) {
        val dark = isDarkTheme(theme)
        // On Windows, the title bar is coloured to match the theme.
        if (isWindows()) WindowsTitleBarColors(window, dark)
        val colors = palette(dark)
        // Provides the palette, so the controls inside read their colours through LocalPalette.
        CompositionLocalProvider(LocalPalette provides colors) {
            // The column scrolls when the content is taller than the window.
            Column(
                Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        }
    }
}

/**
 * A bold label with extra space above it, separating the sections.
 */
@Composable
private fun Heading(text: String) = Label(text, Modifier.padding(top = 6.dp), size = 15.sp, bold = true)

/** One of [options] (value to label), the [selected] one ticked. */
@Composable
private fun <T> Choices(options: List<Pair<T, String>>, selected: T, onPick: (T) -> Unit) {
    // FlowRow wraps the options onto further lines when they don't fit.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            Row(
                Modifier.clickable { onPick(value) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The row and its check both call onPick with the same value; the tick comes from
                // equality, so a null selection ticks Automatic.
                Check(value == selected) { onPick(value) }
                Label(label)
            }
        }
    }
}

@Composable
private fun KeyField(value: String, onChange: (String) -> Unit) {
    // Takes its border and text colours from the palette ThemedDialog provides.
    val colors = LocalPalette.current
    BasicTextField(
        value,
        onChange,
        Modifier.fillMaxWidth().border(1.dp, colors.border, RoundedCornerShape(6.dp)).padding(8.dp),
        singleLine = true,
        textStyle = TextStyle(color = colors.text, fontSize = 14.sp),
        cursorBrush = SolidColor(colors.text),
    )
}
