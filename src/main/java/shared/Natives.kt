/*
 * Reports where the speech engine's native files are loaded from in an installed build, by
 * checking the jpackage.app-path property and the app's resources folder.
 */
package shared

import com.lannotro.murmur.AppContext

object Natives {
    /** Where the speech engine's native files come from in a packaged build; null otherwise. */
    fun describe(): String? =
        // jpackage sets app-path only in an installed app, whose resources folder holds the natives.
        System.getProperty("jpackage.app-path")?.let { AppContext.current.resourcesDir()?.let { "loaded from $it" } }
}
