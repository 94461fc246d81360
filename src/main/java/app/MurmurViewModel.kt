package app

import com.lannotro.murmur.licensing.LicenseInfo
import com.lannotro.murmur.licensing.LicenseStatus
import kotlinx.coroutines.flow.StateFlow
import shared.LicenseResult

/** A recording under way, as the menus see it. */
data class RecordingInfo(val meetingId: String, val isPaused: Boolean = false)

/** What the menus read: whether live capture can run, the recording, the licence status. */
data class AppStates(
    val liveCaptureAvailable: Boolean = false,
    val recording: RecordingInfo? = null,
    val license: LicenseStatus? = null,
)

sealed interface UpdateStatus {
    data object Idle : UpdateStatus
}

/** The window's state and actions. */
class MurmurViewModel {
    val state: StateFlow<ui.AppState> = TODO()
    val appStates: StateFlow<AppStates> = TODO()
    val updateStatuses: StateFlow<UpdateStatus> = TODO()
    fun enqueueFiles(media: List<LicenseResult>, transcribe: Boolean, rejected: List<String>) { TODO() }
    fun startRecording() { TODO() }
    fun stopRecording() { TODO() }
    fun shouldFetchLicense(): Boolean = TODO()
    fun applyLicense(file: LicenseResult) { TODO() }
    fun openSettings() { TODO() }
    fun openTour() { TODO() }
    fun openLicense() { TODO() }
    fun licenseInfo(): LicenseInfo? = TODO()
}
