package com.lannotro.murmur

import shared.LicenseResult

/** What the menus ask of the platform: open a link, pick a media file. */
interface LinkOpener {
    fun openUrl(url: String)
    suspend fun pickAudioFile(): LicenseResult?
}
