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
): MurmurViewModel = remember { MurmurViewModel() }
