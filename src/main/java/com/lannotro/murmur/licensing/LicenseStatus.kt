package com.lannotro.murmur.licensing

/** Who a key is licensed to. */
data class LicenseHolder(val name: String, val email: String, val plan: String)

sealed interface LicenseStatus {
    data class Licensed(val info: LicenseHolder, val monthly: Boolean) : LicenseStatus
    data class Lapsed(val reason: LapseReason) : LicenseStatus
    data class Trial(val daysLeft: Int) : LicenseStatus
    data object NoLicense : LicenseStatus
}

enum class LapseReason(val message: String) {
    TODO_REASON(TODO()),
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
