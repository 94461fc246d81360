/*
 * Builds the MurmurViewModel once per composition from the services passed in, plus a few taken
 * straight from AppContext.current.
 */
package com.lannotro.murmur

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.MurmurViewModel
import com.lannotro.murmur.licensing.LicenseManager
import com.lannotro.murmur.meeting.MeetingService
import com.lannotro.murmur.meeting.Recorder
import com.lannotro.murmur.meeting.SpeechModels
import com.lannotro.murmur.summary.SummaryEngine
import com.lannotro.murmur.updates.UpdateInstaller
import speech.SpeechEngine

/**
 * The window's view model, built once from the services MainKt passes. The [recorder] and the [transcriber]
 * do their work inside [meetings], which records and transcribes through them.
 */
@Composable
fun rememberMurmurViewModel(
    meetings: MeetingService,
    recorder: Recorder,
    settings: SettingsStore,
    platform: DesktopPlatform,
    licenses: LicenseManager,
    speechModels: SpeechModels,
    updater: UpdateInstaller?,
    summaries: SummaryEngine?,
    transcriber: SpeechEngine,
): MurmurViewModel = remember {
    // remember has no keys, so arguments passed on later recompositions are ignored and the first
    // view model stays, with its own MurmurPlayer. Live capture is offered only when AppContext
    // has a capture helper, and that is checked once here.
    MurmurViewModel(
        meetings = meetings,
        settings = settings,
        licenses = licenses,
        speechModels = speechModels,
        updater = updater,
        checker = AppContext.current.updateChecker(),
        summarizer = summaries,
        player = MurmurPlayer(),
        attention = platform::requestAttention,
        calls = platform.callSource,
        calendar = platform.calendarStore,
        liveCaptureAvailable = AppContext.current.captureHelper() != null,
    )
}
