/*
 * Lists the three summary model tiers, smallest first, with their download size, the memory each
 * needs and the path of its file under the models address. SummaryEngine.pick relies on that
 * order, sizeBytes measures download progress when the server gives no length, and the local file
 * name is the path's last segment.
 */
package com.lannotro.murmur.summary

/**
 * The AI summary models, smallest first. [memoryBytes] is the memory a computer needs to run
 * one, and [path] is where its file lies under the summary models address.
 */
enum class SummaryModel(
    val id: String,
    val label: String,
    val sizeBytes: Long,
    val memoryBytes: Long,
    val path: String,
) {
    /**
     * Needs 4 GB of memory; its 986 MB size is used as the known size when measuring download
     * progress.
     */
    LITE(
        "lite", "Qwen2.5 1.5B", 986_000_000, 4_000_000_000,
        "bartowski/Qwen2.5-1.5B-Instruct-GGUF/resolve/main/Qwen2.5-1.5B-Instruct-Q4_K_M.gguf",
    ),
    STANDARD(
        "standard", "Qwen2.5 3B", 1_930_000_000, 8_000_000_000,
        "bartowski/Qwen2.5-3B-Instruct-GGUF/resolve/main/Qwen2.5-3B-Instruct-Q4_K_M.gguf",
    ),
    BEST(
        "best", "Qwen2.5 7B", 4_680_000_000, 16_000_000_000,
        "bartowski/Qwen2.5-7B-Instruct-GGUF/resolve/main/Qwen2.5-7B-Instruct-Q4_K_M.gguf",
    );

    /** The name of the model's file on this machine. */
    val file: String get() = path.substringAfterLast('/')

    companion object {
        // entries keeps declaration order, smallest first, which pick depends on.
        fun all(): List<SummaryModel> = entries
        /** The model a settings tier names, or null. */
        fun forSettings(tier: String?): SummaryModel? = entries.firstOrNull { it.id == tier }
    }
}
