package com.lannotro.murmur.summary

import com.lannotro.murmur.meeting.Meeting
import java.io.File
import kotlinx.coroutines.flow.Flow

/** Writes AI summaries with llama-server from [server], the model files kept in [dir]. */
class SummaryEngine(private val server: File, private val dir: File) {
    /** The largest model this computer's memory runs, or null. */
    fun pick(): SummaryModel? = TODO()
    fun isInstalled(model: SummaryModel): Boolean = TODO()
    fun download(model: SummaryModel): Flow<Float> = TODO()
    /** Null without a transcript. */
    suspend fun summarise(meeting: Meeting, model: SummaryModel, onProgress: (Float) -> Unit): String? = TODO()
}
