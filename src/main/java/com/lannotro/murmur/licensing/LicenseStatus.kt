/*
 * Declares the values the licensing code passes around: who a key belongs to, the status
 * LicenseManager reports, why a monthly key lapsed with the text shown for it, the outcome of an
 * activation, and where to buy.
 */
package com.lannotro.murmur.licensing

import kotlinx.serialization.Serializable

/** Who a key is licensed to. */
@Serializable
data class LicenseHolder(val name: String, val email: String, val plan: String)

/**
 * statusOf gives Licensed for a counted key, Lapsed for an ended or stale monthly key, Trial while
 * days remain and NoLicense after.
 */
sealed interface LicenseStatus {
    data class Licensed(val info: LicenseHolder, val monthly: Boolean) : LicenseStatus
    data class Lapsed(val reason: LapseReason) : LicenseStatus
    data class Trial(val daysLeft: Int) : LicenseStatus
    data object NoLicense : LicenseStatus
}

/** Why a monthly key no longer counts. */
enum class LapseReason(val message: String) {
    ENDED("the store says this Murmur Monthly subscription has ended. Renew it or enter another license key."),
    UNCONFIRMED(
        "Murmur Monthly hasn't been confirmed by the store for over $CONFIRM_DAYS days. " +
            "Go online and check the license (Help \u203a License\u2026) again.",
    ),
}

sealed interface ActivationResult {
    data class Activated(val info: LicenseHolder) : ActivationResult
    data class Refused(val code: String, val message: String) : ActivationResult
}

/** Where and at what price Murmur is sold. */
data class LicenseInfo(
    val purchaseUrl: String,
    val displayPrice: String,
    val subscribeUrl: String?,
    val monthlyDisplayPrice: String?,
    val billingUrl: String,
    val billingProvider: String,
)
