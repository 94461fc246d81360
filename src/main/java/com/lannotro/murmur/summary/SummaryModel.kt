package com.lannotro.murmur.summary

/** The AI summary models, smallest first. */
enum class SummaryModel(val id: String, val label: String, val sizeBytes: Long) {
    LITE("lite", TODO(), TODO()),
    STANDARD("standard", TODO(), TODO()),
    BEST("best", TODO(), TODO());

    companion object {
        fun all(): List<SummaryModel> = entries
        /** The model a settings tier names, or null. */
        fun forSettings(tier: String?): SummaryModel? = TODO()
    }
}
