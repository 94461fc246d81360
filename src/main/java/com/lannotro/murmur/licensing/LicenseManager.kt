/*
 * Keeps the license state in a JSON ledger and works out what it allows. The ledger, read through
 * store_ and cached in current, records when the trial began, which key is in use on which machine
 * and, for monthly keys, when the store last confirmed it. activate, checkLicense and
 * removeLicense all run through locked, which holds the mutex on dispatcher, and write changes
 * with save. Every read or save recomputes the LicenseStatus from the ledger and the clock and
 * publishes it on digestKey. Signed keys are verified locally against signedKey; other keys go to
 * the store through LicenseClient.
 */
package com.lannotro.murmur.licensing

import com.lannotro.murmur.LicenseApiClient
import com.lannotro.murmur.LicenseStore
import com.lannotro.murmur.MachineIdSupplier
import java.io.IOException
import java.time.Clock
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** How long a monthly key counts after the store last confirmed it: a month and a few days' grace. */
internal const val CONFIRM_DAYS = 35

/** Signed keys are this prefix, base64url([SignedPayload] JSON), "." and base64url(its Ed25519 signature). */
private const val SIGNED_PREFIX = "MURMUR-"

/** What a signed key grants. */
@Serializable
private data class SignedPayload(val name: String, val email: String, val plan: String, val monthly: Boolean = false)

/** The ledger file: when the trial began, the key in use on which computer, and the store's last word on it. */
@Serializable
private data class Ledger(
    val trialStart: Long,
    val key: String? = null,
    val machineId: String? = null,
    /** The store's slot for a store key; null for a signed key. */
    val instanceId: String? = null,
    /** Who a store key is sold to; a signed key carries its own. */
    val holder: LicenseHolder? = null,
    val monthly: Boolean = false,
    val confirmedAt: Long? = null,
    /** The store said the monthly key is no longer active. */
    val ended: Boolean = false,
)

/**
 * store may be null; then activate refuses store keys with "no_store", and a store key already in
 * the ledger no longer counts.
 */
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
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Mutex()
    private val status = MutableStateFlow<LicenseStatus?>(null)
    /**
     * Volatile so statusNow and deriveKey, which skip the lock, see the ledger most recently read
     * or saved.
     */
    @Volatile private var current: Ledger? = null

    val digestKey: StateFlow<LicenseStatus?> = status.asStateFlow()

    /** Reads the ledger again, starting the trial on the first run. */
    suspend fun load() {
        // Unlike locked, this rereads the file even when a ledger is already cached.
        lock.withLock { withContext(dispatcher) { read() } }
    }

    suspend fun activate(key: String): ActivationResult = locked { old ->
        val key = key.trim()
        val now = clock.millis()
        val next = if (key.startsWith(SIGNED_PREFIX)) {
            val signed = verify(key)
                ?: return@locked ActivationResult.Refused("invalid_key", "this license key is not valid")
            // Entering the same monthly key again doesn't restart its month.
            val confirmed = if (signed.monthly) old.confirmedAt.takeIf { key == old.key } ?: now else null
            // A signed key's holder comes from its payload each time, so no holder or instanceId
            // is stored; ended falls back to false, clearing an earlier lapse.
            Ledger(old.trialStart, key, machineIds.machineId(), monthly = signed.monthly, confirmedAt = confirmed)
        } else {
            val client = store
                ?: return@locked ActivationResult.Refused("no_store", "this build can't activate keys with the store")
            val answer = try {
                client.activate(key)
            } catch (e: LicenseApiClient.Refusal) {
                return@locked ActivationResult.Refused(e.code, e.message)
            } catch (_: IOException) {
                return@locked ActivationResult.Refused("unreachable", "the license store could not be reached")
            }
            // A store key keeps the holder and slot the store returned; confirmedAt is set only
            // for monthly keys, so a lifetime key never ages.
            Ledger(
                old.trialStart, key, machineIds.machineId(), answer.instanceId, answer.holder, answer.monthly,
                confirmedAt = now.takeIf { answer.monthly },
            )
        }
        save(next)
        // keyInUse can't be null here: next carries this machine's id, a signed key was just
        // verified, and a store key has a holder while store is non-null.
        ActivationResult.Activated(checkNotNull(keyInUse(next)).first)
    }

    suspend fun checkLicense(online: Boolean = false): LicenseStatus = locked { old ->
        val client = store
        // Only a monthly key in use on this computer is asked about, and only when the caller
        // allows network access.
        if (online && client != null && old.monthly && keyInUse(old) != null) {
            val checked = try {
                val answer = client.validate(old.key!!, old.instanceId)
                // An active answer restarts the 35-day window; an inactive one keeps the old
                // confirmedAt but marks the key ended, which statusOf checks first.
                old.copy(confirmedAt = if (answer.active) clock.millis() else old.confirmedAt, ended = !answer.active)
            } catch (_: LicenseApiClient.Refusal) {
                // The store no longer knows the key.
                old.copy(ended = true)
            } catch (_: IOException) {
                // Offline: the last confirmation stands.
                old
            }
            // Data class equality skips rewriting the file when nothing changed, as in the offline
            // case that returns old itself.
            if (checked != old) save(checked)
        }
        statusOf(checkNotNull(current)).also { status.value = it }
    }

    suspend fun removeLicense(): Boolean = locked { old ->
        val freed = if (old.key == null || old.instanceId == null) {
            true
        } else {
            try {
                // With no store client the ?. call yields null, so freed is false.
                store?.deactivate(old.key, old.instanceId) != null
            } catch (_: LicenseApiClient.Refusal) {
                // The store holds no slot for it.
                true
            } catch (_: IOException) {
                false
            }
        }
        // The ledger is reset even when the slot couldn't be freed; keeping trialStart means
        // removing a key never starts a new trial.
        save(Ledger(old.trialStart))
        freed
    }

    /** The status worked out now from the ledger and the clock, without waiting on the lock; null before [load]. */
    fun statusNow(): LicenseStatus? = current?.let(::statusOf)?.also { status.value = it }

    /** When a monthly key was last confirmed by the store, in millis, or null. */
    fun deriveKey(): Long? = current?.confirmedAt

    /** Where and at what price Murmur is sold. */
    fun purchaseInfo(): LicenseInfo? = purchase

    /**
     * The lazily read ledger is handed to block under the mutex, so two calls never interleave
     * their read-modify-write of the file.
     */
    private suspend fun <T> locked(block: (Ledger) -> T): T =
        lock.withLock { withContext(dispatcher) { block(current ?: read()) } }

    private fun read(): Ledger {
        val text = store_.read(ledger)
        val read = when {
            // A missing file starts the trial now and is written at once, so the next run keeps
            // the same start.
            text == null -> Ledger(trialStart = clock.millis()).also { store_.write(ledger, json.encodeToString(it)) }
            // An unreadable ledger starts no new trial.
            else -> runCatching { json.decodeFromString<Ledger>(text) }.getOrElse { Ledger(trialStart = 0) }
        }
        current = read
        status.value = statusOf(read)
        return read
    }

    private fun save(next: Ledger) {
        store_.write(ledger, json.encodeToString(next))
        current = next
        status.value = statusOf(next)
    }

    private fun statusOf(ledger: Ledger): LicenseStatus {
        val now = clock.millis()
        // With no key counting, the trial is measured in whole days: trialDays 14 and a start 3.5
        // days ago give toDays 3, so Trial(11); after 14 full days it's NoLicense.
        val (holder, monthly) = keyInUse(ledger) ?: run {
            val daysLeft = trialDays - Duration.ofMillis(now - ledger.trialStart).toDays()
            return if (daysLeft > 0) LicenseStatus.Trial(daysLeft.toInt()) else LicenseStatus.NoLicense
        }
        // ended wins over a recent confirmation; a missing confirmedAt counts as 0 and lapses,
        // otherwise more than 35 × 86,400,000 = 3,024,000,000 ms since it gives UNCONFIRMED.
        return when {
            !monthly -> LicenseStatus.Licensed(holder, false)
            ledger.ended -> LicenseStatus.Lapsed(LapseReason.ENDED)
            now - (ledger.confirmedAt ?: 0) > Duration.ofDays(CONFIRM_DAYS.toLong()).toMillis() ->
                LicenseStatus.Lapsed(LapseReason.UNCONFIRMED)
            else -> LicenseStatus.Licensed(holder, true)
        }
    }

    /** Who the ledger's key licenses and whether it's monthly, or null when no key counts on this computer. */
    private fun keyInUse(ledger: Ledger): Pair<LicenseHolder, Boolean>? {
        // A ledger copied from another computer names a different machineId, so its key grants
        // nothing here.
        val key = ledger.key?.takeIf { ledger.machineId == machineIds.machineId() } ?: return null
        // A signed key is checked again each time, so an edited ledger grants nothing.
        if (key.startsWith(SIGNED_PREFIX)) return verify(key)?.let { LicenseHolder(it.name, it.email, it.plan) to it.monthly }
        return ledger.holder?.takeIf { store != null }?.let { it to ledger.monthly }
    }

    /** The payload of a signed key that [signedKey] verifies, else null. */
    private fun verify(key: String): SignedPayload? {
        val publicKey = signedKey ?: return null
        val parts = key.removePrefix(SIGNED_PREFIX).split('.')
        // Exactly one '.' must separate payload and signature; any base64 or JSON error inside
        // runCatching also yields null.
        if (parts.size != 2) return null
        return runCatching {
            val payload = Base64.getUrlDecoder().decode(parts[0])
            if (!publicKey.verifies(payload, Base64.getUrlDecoder().decode(parts[1]))) null
            else json.decodeFromString<SignedPayload>(payload.decodeToString())
        }.getOrNull()
    }
}
