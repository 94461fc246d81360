package com.lannotro.murmur.licensing

import com.lannotro.murmur.LicenseStore
import com.lannotro.murmur.MachineIdSupplier
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow
import kotlinx.io.files.Path

class LicenseManager(
    private val ledger: Path,
    private val clock: Clock,
    private val signedKey: KeyRecord?,
    private val machineIds: MachineIdSupplier,
    private val purchase: LicenseInfo?,
    private val store: LicenseClient?,
    private val trialDays: Int,
    private val dispatcher: CoroutineDispatcher,
    private val store_: LicenseStore,
) {
    val digestKey: StateFlow<LicenseStatus?> = TODO()
    suspend fun load() { TODO() }
    suspend fun activate(key: String): ActivationResult = TODO()
    suspend fun checkLicense(online: Boolean = false): LicenseStatus = TODO()
    suspend fun removeLicense(): Boolean = TODO()
    /** When a monthly key was last confirmed by the store, in millis, or null. */
    fun deriveKey(): Long? = TODO()
    /** Where and at what price Murmur is sold. */
    fun purchaseInfo(): LicenseInfo? = purchase
}
