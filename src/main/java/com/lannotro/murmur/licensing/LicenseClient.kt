package com.lannotro.murmur.licensing

import com.lannotro.murmur.LicenseApiClient

/**
 * Activates, validates and frees keys with the store. Each call throws [LicenseApiClient.Refusal]
 * when the store says no and an IOException when it can't be reached.
 */
class LicenseClient(
    private val api: LicenseApiClient,
    private val monthlyVariants: Set<Long>,
    private val subscriptionVariants: Set<Long>,
    private val instanceName: () -> String,
) {
    /** A key the store knows: to whom it was sold, this computer's slot, and whether it's monthly and active. */
    class StoreKey(val holder: LicenseHolder, val instanceId: String?, val monthly: Boolean, val active: Boolean)

    /** Takes one of [key]'s slots for this computer. */
    fun activate(key: String): StoreKey = read(api.activate(key, instanceName()))

    /** The store's current word on [key]. */
    fun validate(key: String, instanceId: String?): StoreKey = read(api.validate(key, instanceId))

    /** Frees [key]'s slot [instanceId]. */
    fun deactivate(key: String, instanceId: String) = api.deactivate(key, instanceId)

    // Both monthly and subscription variants are paid month by month, so both must stay confirmed.
    private fun read(answer: LicenseApiClient.Answer) = StoreKey(
        LicenseHolder(answer.customerName, answer.customerEmail, answer.variantName),
        answer.instanceId,
        answer.variantId in monthlyVariants || answer.variantId in subscriptionVariants,
        answer.active,
    )
}
