/*
 * Describes which apps are using the microphone, delivered as a flow of lists from this machine's
 * call-state source.
 */
package model

import kotlinx.coroutines.flow.Flow

/** An app that is using the microphone, as the call source reports it. */
data class AppEntry(val id: String, val name: String)

/** This machine's call-state source: the apps using the microphone now. */
interface AppSource {
    val recentMicUsage: Flow<List<AppEntry>>
}
