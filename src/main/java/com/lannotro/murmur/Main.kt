/*
 * Starts the program: main either runs one command-line mode or opens the desktop window. The
 * window code builds the view model from AppContext's services and wires up the menus, the
 * keyboard shortcuts and the platform title bar. It routes audio files from three sources into
 * MediaFileFilter.dispatchFiles: files dropped, files pasted and files handed over by the
 * operating system. Drops and pastes are accepted only while the app state is Idle. Files from the
 * operating system wait for Idle before they are dispatched.
 */
@file:JvmName("MainKt")

package com.lannotro.murmur

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.application
import androidx.compose.ui.window.v2.Window
import androidx.compose.ui.window.v2.WindowBoundsProvider
import androidx.compose.ui.window.v2.WindowPositionProvider
import androidx.compose.ui.window.v2.WindowSizeProvider
import androidx.compose.ui.window.v2.rememberWindowState
import kotlinx.coroutines.flow.first
import java.awt.Taskbar
import java.io.File
import ui.AppIconPainter
import ui.AppState
import ui.LocalTitleBarHeight
import ui.isDarkTheme

/**
 * Runs exactly one mode; every branch but launch is a command-line mode.
 */
fun main(args: Array<String>) {
    // This runs first because every command and the window read from AppContext.
    AppContext.initialize()

    // Only the first argument picks the mode, and each command gets the full list. No arguments or
    // an unknown flag open the window.
    when (args.firstOrNull()) {
        "--summarise", "--summarize" -> CliCommands.summariseCommand(args.toList())
        "--update" -> CliCommands.updateCommand(args.toList())
        "--record" -> CliCommands.recordCommand(args.toList())
        "--list" -> CliCommands.listCommand()
        "--transcribe-pending" -> CliCommands.transcribePendingMeetings()
        "--transcribe" -> CliCommands.transcribeCommand(args.toList())
        "--mcp" -> CliCommands.mcpCommand()
        "--activate", "--check-license", "--remove-license" -> runCli(args.toList())
        else -> launch()
    }
}

/**
 * The icon and the open-file handler are set up before application is called, because application
 * returns only once the application exits.
 */
private fun launch() {
    setTaskbarIcon()
    OpenFilesRelay.registerOpenFileHandler()

    application(content = ComposableSingletonsMain.mainContent)
}

/**
 * Builds the single main window, centred at 1100 by 720 dp and never smaller than 880 by 560 dp.
 * Closing the window exits the whole application.
 */
@Composable
internal fun MainWindow(scope: ApplicationScope) {
    val windowState = rememberWindowState(
            initialBoundsProvider = WindowBoundsProvider(
                    positionProvider = WindowPositionProvider.CenteredOnScreen,
                    sizeProvider = WindowSizeProvider.Fixed(DpSize(1100.dp, 720.dp)),
            ),
    )
    // Both handlers are remembered, so the same instances serve the key callback and the
    // SideEffect below across recompositions.
    val shortcuts = remember { ShortcutRegistry() }
    val audioDrop = remember { AudioDropHandler() }

    // Because || short-circuits, the drop handler sees a key event only when no registered
    // shortcut consumed it.
    Window(
            onCloseRequest = scope::exitApplication,
            state = windowState,
            title = "Murmur",
            icon = remember { AppIconPainter() },
            minSize = DpSize(880.dp, 560.dp),
            onPreviewKeyEvent = { event -> shortcuts.onKeyEvent(event) || audioDrop.onKeyEvent(event) },
    ) {
        // The platform object is bound to this window, and the view model is built once from it
        // and from AppContext's services.
        val platform = remember { DesktopPlatform(window) }
        val vm = rememberMurmurViewModel(
                AppContext.meetingService,
                AppContext.recorder,
                AppContext.settingsStore,
                platform,
                AppContext.licenseManager,
                AppContext.speechModels,
                AppContext.updater,
                AppContext.summaryEngine,
                AppContext.transcriber,
        )
        if (isWindows()) {
            // The title bar colours follow the theme setting and are redrawn when the setting
            // changes.
            val settings by AppContext.settingsStore.settings.collectAsState()
            WindowsTitleBarColors(window, isDarkTheme(settings.theme))
        }
        if (isMac()) {
            MacUnifiedTitleBar(window)
        }
        // The title bar inset is only reserved on macOS while the window is not full screen.
        val showTitleBar = if (isMac()) !rememberMacFullScreen(window) else false
        MurmurMenuBar(this, vm, platform, shortcuts)
        // isIdle drives both drop paths: the SideEffect below for the key handler, and
        // AudioDropTarget for drags.
        val appState by vm.state.collectAsState()
        val isIdle = appState == AppState.Idle
        SideEffect {
            // SideEffect reruns after every recomposition, so the drop callback is null, and drops
            // do nothing, whenever the state is not Idle.
            audioDrop.setOnDrop(if (isIdle) { { files: List<File> -> MediaFileFilter.dispatchFiles(vm, files) } } else null)
        }
        // Files handed over by the OS are dispatched once the app is idle again.
        LaunchedEffect(vm) {
            // collect handles one batch at a time, so a later batch waits until the earlier one
            // has been dispatched. first returns at once if the state is already Idle.
            OpenFilesRelay.openFiles.collect { files: List<File> ->
                vm.state.first { it == AppState.Idle }
                MediaFileFilter.dispatchFiles(vm, files)
            }
        }
        // The title bar height is provided to everything inside. It is 0 dp except on macOS
        // outside full screen, and MainScreen pads its top by this height.
        CompositionLocalProvider(LocalTitleBarHeight provides (if (showTitleBar) TitleBarHeight else 0.dp)) {
            // Dragged files go through the same dispatch as pasted files and files handed over by
            // the operating system.
            AudioDropTarget(isIdle, { files: List<File> -> MediaFileFilter.dispatchFiles(vm, files) }) {
                MainScreen(vm, platform)
            }
        }
    }
}

/**
 * Gives the unpackaged app a 512 pixel taskbar icon. Each check returns early where the platform
 * can't take an icon.
 */
private fun setTaskbarIcon() {
    // A packaged launcher sets this property and supplies its own icon, so the icon is set here
    // only when running unpackaged.
    val isBundled = System.getProperty("jpackage.app-version") != null
    if (isBundled) return
    // Taskbar.getTaskbar throws where taskbar support is absent, so this check must come first.
    if (!Taskbar.isTaskbarSupported()) return
    val taskbar = Taskbar.getTaskbar()
    // A taskbar may exist yet not accept an icon image, and setIconImage would then throw.
    if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) return
    // At density 1 the 512 x 512 size gives a 512 x 512 pixel image.
    taskbar.setIconImage(AppIconPainter().toAwtImage(
        Density(1.0f),
        LayoutDirection.Ltr,
        Size(512.0f, 512.0f)))
}
