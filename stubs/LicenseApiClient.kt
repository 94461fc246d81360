// Stand-in for the licence store's server API (activate, validate and deactivate a licence key's
// slots), which can't be reached from here: it always refuses. Activation answers with the store's
// refusal; validation and deactivation fail as a server out of reach does.
package com.lannotro.murmur

import java.io.IOException

object LicenseApiClient {
    /** The store's answer about a key: this computer's slot, the variant sold, to whom, and whether it's active. */
    class Answer(
        val instanceId: String?,
        val variantId: Long,
        val variantName: String,
        val customerName: String,
        val customerEmail: String,
        val active: Boolean,
    )

    /** The store's refusal, with its error code. */
    class Refusal(val code: String, override val message: String) : Exception(message)

    /** Takes one of [key]'s slots for the computer named [instanceName]. */
    fun activate(key: String, instanceName: String): Answer =
        throw Refusal("store_unavailable", "the license store can't be reached from this build to confirm the key")

    /** The store's word on [key] and its slot [instanceId]. */
    fun validate(key: String, instanceId: String?): Answer =
        throw IOException("the license store can't be reached")

    /** Frees [key]'s slot [instanceId]. */
    fun deactivate(key: String, instanceId: String): Unit =
        throw IOException("the license store can't be reached")
}
