package shared

object Natives {
    /** Where the speech engine's native files come from in a packaged build; null otherwise. */
    fun describe(): String? = TODO()
}
