package com.lannotro.murmur

import androidx.compose.runtime.Composable
import app.MurmurViewModel

@Composable
fun MainScreen(vm: MurmurViewModel, platform: DesktopPlatform) {
    TODO()
}
