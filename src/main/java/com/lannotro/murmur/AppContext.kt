/*
 * Holds one Services instance, made by initialize, and forwards each accessor to it on every read,
 * so callers reach whichever instance is current; reading one before initialize throws, since
 * current is lateinit. Inside Services each service is built lazily on first use, and the meeting
 * service pulls in the settings, speech models, meetings, recorder and transcriber in turn. The
 * summary engine and the update pieces exist only when what they need is found; otherwise they are
 * null.
 */
package com.lannotro.murmur

import com.lannotro.murmur.meeting.MeetingService
import com.lannotro.murmur.meeting.MeetingSource
import com.lannotro.murmur.meeting.Recorder
import com.lannotro.murmur.meeting.SpeechModels
import com.lannotro.murmur.summary.SummaryEngine
import com.lannotro.murmur.updates.UpdateChecker
import com.lannotro.murmur.updates.UpdateInstaller
import java.io.File
import java.time.Clock
import kotlin.system.exitProcess
import model.AppSource
import model.AppState
import speech.SpeechEngine

/**
 * The program's services, each built once. Addresses and the resources folder come from system
 * properties: murmur.resourcesDir, murmur.modelsUrl, murmur.summaryModelsUrl, murmur.updateFeed.
 */
object AppContext {
    lateinit var current: Services
        private set

    fun initialize() {
        current = Services()
    }

    /** The clock the licence reads. */
    val settings: Clock = Clock.systemUTC()
    val meetingService: MeetingService get() = current.meetingService()
    val recorder: Recorder get() = current.recorder
    val settingsStore: SettingsStore get() = current.settingsStore()
    /**
     * Lazy on the object itself, so it is built once and is not rebuilt by a later initialize.
     */
    val licenseManager by lazy { createLicenseManager() }
    val speechModels: SpeechModels get() = current.speechModels()
    val updater: UpdateInstaller? get() = current.updateInstaller()
    val summaryEngine: SummaryEngine? get() = current.summaryEngine()
    val transcriber: SpeechEngine get() = current.transcriber

    class Services {
        private val version: String? = System.getProperty("jpackage.app-version")
        private val appPath: String? = System.getProperty("jpackage.app-path")
        private val settingsStore by lazy { SettingsStore(File(AppDirs.dataDir, "settings.json")) }
        private val speechModels by lazy { SpeechModels(AppDirs.modelsDir) }
        private val meetingSource by lazy { MeetingSource(AppDirs.meetingsDir) }
        private val meetingService by lazy { MeetingService(meetingSource, speechModels, settingsStore, recorder, transcriber) }
        private val summaryEngine by lazy {
            // Only when the resources folder holds an executable file of that name; otherwise the
            // engine is null.
            resourcesDir()?.let { File(it, "llama-server") }?.takeIf { it.canExecute() }
                ?.let {
                    val modelsUrl = System.getProperty("murmur.summaryModelsUrl", "https://huggingface.co")
                    SummaryEngine(it, File(AppDirs.modelsDir, "summary"), modelsUrl)
                }
        }

        /** The running macOS app bundle, or null. */
        private val bundle: File? = appPath?.takeIf { isMac() }
            ?.let { File(it).parentFile?.parentFile?.parentFile }?.takeIf { it.name.endsWith(".app") }
        private val updateInstaller by lazy {
            // Null outside a bundle; a missing version counts as "0", and quitting exits the
            // process.
            bundle?.let {
                AppUpdater(
                    bundle = it,
                    dir = File(AppDirs.dataDir, "updates"),
                    currentVersion = version ?: "0",
                    userAgent = "Murmur/$version",
                    quit = { exitProcess(0) },
                )
            }
        }
        private val updateChecker by lazy {
            // Like the installer, it exists only inside a bundle, and the feed comes from the
            // system property when it is set.
            if (bundle == null) null
            else UpdateChecker(System.getProperty("murmur.updateFeed", DEFAULT_UPDATE_FEED), version ?: "0")
        }

        /**
         * Gets the capture helper as a function and the settings as a lambda, so each use reads
         * the helper file and the settings as they are at that moment.
         */
        val recorder by lazy { Recorder(::captureHelper, speechModels, { settingsStore.settings.value }, transcriber) }
        val transcriber by lazy { SpeechEngine() }
        val settings: AppState get() = settingsStore.settings.value
        val callSource: AppSource? by lazy { openCallSource(resourcesDir()) }
        val calendarStore by lazy { createCalendarStorage(resourcesDir()) }

        /** The packaged app's resources folder, else the folder the murmur.resourcesDir setting names. */
        fun resourcesDir(): File? =
            (System.getProperty("compose.application.resources.dir") ?: System.getProperty("murmur.resourcesDir"))
                ?.let { File(it).absoluteFile }

        /** The executable capture helper in the resources folder, or null. */
        fun captureHelper(): File? = resourcesDir()?.let { File(it, "murmur-capture") }?.takeIf { it.canExecute() }

        fun summaryEngine(): SummaryEngine? = summaryEngine
        fun meetingService(): MeetingService = meetingService
        fun settingsStore(): SettingsStore = settingsStore
        fun speechModels(): SpeechModels = speechModels
        fun updateInstaller(): UpdateInstaller? = updateInstaller
        fun updateChecker(): UpdateChecker? = updateChecker
    }

    private const val DEFAULT_UPDATE_FEED = "https://murmur.lannotro.com/releases/feed.json"
}
