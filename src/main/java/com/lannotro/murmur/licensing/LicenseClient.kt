package com.lannotro.murmur.licensing

import com.lannotro.murmur.LicenseApiClient

/** Activates, validates and frees keys with the store. */
class LicenseClient(
    private val api: LicenseApiClient,
    private val monthlyVariants: Set<Long>,
    private val subscriptionVariants: Set<Long>,
    private val instanceName: () -> String,
)
