package com.lannotro.murmur.meeting

import java.io.File
import kotlinx.coroutines.flow.Flow

data class SpeechModel(val id: String, val title: String, val sizeMb: Int)

/** The speech models this machine can download into [dir], from the address a setting gives. */
class SpeechModels(private val dir: File) {
    fun models(): List<SpeechModel> = TODO()
    fun defaultModel(): String = TODO()
    fun fileOf(id: String): File = TODO()
    fun isInstalled(id: String): Boolean = TODO()
    /** Progress from 0 to 1. */
    fun download(id: String): Flow<Float> = TODO()
}
