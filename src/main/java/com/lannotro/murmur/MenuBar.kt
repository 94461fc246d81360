package com.lannotro.murmur

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lannotro.murmur.licensing.LicenseStatus
import java.awt.Desktop
import kotlinx.coroutines.launch
import app.MurmurViewModel
import app.UpdateStatus

/**
 * The OS name is read once at class load.
 */
private val onMac = System.getProperty("os.name").orEmpty().startsWith("Mac")
private val onWindows = System.getProperty("os.name").orEmpty().startsWith("Windows")

/** `true` on macOS. */
fun isMac(): Boolean = onMac

/** `true` on Windows. */
fun isWindows(): Boolean = onWindows

/** A menu command shortcut: ⌘ on macOS, Ctrl elsewhere. */
private fun commandShortcut(key: Key) = KeyShortcut(key, meta = onMac, ctrl = !onMac)

/** Builds the File and Help menus. On Windows the File items are handed to
 *  [ShortcutRegistry] instead of a native menu bar. Recording items are
 *  listed only when the app state allows live capture. */
@Composable
fun MurmurMenuBar(
    scope: FrameWindowScope,
    viewModel: MurmurViewModel,
    platform: LinkOpener,
    shortcuts: ShortcutRegistry,
) {
    val state by viewModel.appStates.collectAsStateWithLifecycle()
    val updateStatus by viewModel.updateStatuses.collectAsStateWithLifecycle()
    val coroutineScope = rememberCoroutineScope()
    // Any update status other than Idle disables New Recording and Import.
    val idle = updateStatus == UpdateStatus.Idle

    // Keyed on viewModel, so the handler is installed again only when the view model changes. Each
    // check returns early where the platform lacks the action.
    LaunchedEffect(viewModel) {
        if (!onMac) return@LaunchedEffect
        if (!Desktop.isDesktopSupported()) return@LaunchedEffect
        val desktop = Desktop.getDesktop()
        if (!desktop.isSupported(Desktop.Action.APP_PREFERENCES)) return@LaunchedEffect
        desktop.setPreferencesHandler { viewModel.openSettings() }
    }

    val menuItems = buildList {
        if (state.liveCaptureAvailable) {
            val r = state.recording
            add(MenuItem("New Recording", Key.N, idle && r == null) { viewModel.startRecording() })
            add(MenuItem("Stop Recording", Key.Period, r != null && !r.isPaused) { viewModel.stopRecording() })
            // A null entry marks a separator. The Windows bindings drop it with filterNotNull.
            add(null)
        }
        add(MenuItem("Import Audio File…", Key.O, idle) {
            if (viewModel.shouldFetchLicense()) {
                // The coroutine is tied to this composition and is cancelled if it leaves. A null
                // license applies nothing.
                coroutineScope.launch {
                    platform.pickAudioFile()?.let { viewModel.importFile(it) }
                }
            }
        })
        // macOS picks up ⌘, via Desktop.setPreferencesHandler.
        // Elsewhere Settings is listed in the File menu.
        if (!onMac) {
            add(null)
            add(MenuItem("Settings", Key.Comma, true) { viewModel.openSettings() })
        }
    }

    if (onWindows) {
        SideEffect { applyShortcuts(shortcuts, menuItems) }
        // Windows stops here, so it never builds a native menu bar or Help menu. Its File items
        // are re-bound after every successful recomposition.
        return
    }

    scope.MenuBar {
        Menu("File") {
            for (item in menuItems) {
                if (item == null) Separator()
                else Item(item.label, shortcut = commandShortcut(item.key), enabled = item.enabled, onClick = { item.run() })
            }
        }

        val licenseState = state.license
        Menu("Help") {
            Item("Show the Tour", onClick = { viewModel.openTour() })
            // License items stay hidden while the status is null.
            if (licenseState != null) {
                Separator()
                val isLicensed = licenseState is LicenseStatus.Licensed
                Item(if (isLicensed) "License…" else "Enter License Key…", onClick = { viewModel.openLicense() })
                val licenseInfo = viewModel.licenseInfo()
                // With billingProvider "Web" the label reads "Buy Murmur (Web checkout)…". With no
                // name the suffix is empty.
                val checkoutSuffix = licenseInfo?.billingProvider?.let { " ($it checkout)" } ?: ""
                if (!isLicensed && licenseInfo != null) {
                    Item("Buy Murmur$checkoutSuffix…", onClick = { platform.openUrl(licenseInfo.purchaseUrl) })
                    licenseInfo.subscribeUrl?.let { url ->
                        Item("Subscribe Monthly$checkoutSuffix…", onClick = { platform.openUrl(url) })
                    }
                }
                val isSubscribed = licenseState is LicenseStatus.Licensed && licenseState.monthly
                val manageUrl = licenseInfo?.billingUrl
                if (isSubscribed && manageUrl != null) {
                    Item("Manage Subscription…", onClick = { platform.openUrl(manageUrl) })
                }
            }
        }
    }
}

/** Hands the File menu's items to [ShortcutRegistry]; used on Windows in
 *  place of a native menu bar. */
private fun applyShortcuts(
    shortcuts: ShortcutRegistry,
    items: List<MenuItem?>,
) {
    shortcuts.setBindings(items.filterNotNull())
}
