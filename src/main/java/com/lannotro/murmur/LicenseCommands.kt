/*
 * Sets up licensing for the app and runs it from the command line. createStoreConfig builds the
 * purchase details, and createLicenseManager builds a LicenseManager from them, a ledger file, a
 * verification key and an optional store client; the key, trial and client depend on the
 * code-signature check. runCli and ensureLicensed both get the manager from AppContext and call
 * load() before asking it anything. runCli turns the result into a process exit code, while
 * ensureLicensed throws when there is no license or it has lapsed.
 */
package com.lannotro.murmur

import com.lannotro.murmur.licensing.ActivationResult
import com.lannotro.murmur.licensing.KeyRecord
import com.lannotro.murmur.licensing.LicenseClient
import com.lannotro.murmur.licensing.LicenseInfo
import com.lannotro.murmur.licensing.LicenseManager
import com.lannotro.murmur.licensing.LicenseStatus
import com.lannotro.murmur.licensing.VerificationKey
import java.net.InetAddress
import java.time.Instant
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path

// Lemon Squeezy checkout links and the variant IDs the store sells.
private const val PURCHASE_URL =
    "https://shop.example/checkout/buy/one-time"
private const val SUBSCRIBE_URL =
    "https://shop.example/checkout/buy/monthly"

/**
 * Only a non-empty MONTHLY_VARIANTS lets createLicenseManager build a store client.
 * SUBSCRIPTION_VARIANTS is passed to that client and is also checked by createStoreConfig.
 */
private val MONTHLY_VARIANTS = setOf(1416439L)
private val SUBSCRIPTION_VARIANTS = setOf(2212728L)

/**
 * Builds the store purchase details, or null when there is no purchase link. A subscription link
 * without subscription variants is refused, since monthly keys would then never expire.
 */
internal fun createStoreConfig(
    purchaseUrl: String? = PURCHASE_URL,
    subscribeUrl: String? = SUBSCRIBE_URL,
    subscriptionVariants: Set<Long> = SUBSCRIPTION_VARIANTS,
): LicenseInfo? {
    // For example, the default subscribe link with subscriptionVariants = emptySet() throws
    // IllegalStateException. Passing subscribeUrl = null with the same empty set passes.
    check(subscribeUrl == null || subscriptionVariants.isNotEmpty()) {
        "SUBSCRIBE_URL is set but LEMON_SQUEEZY_SUBSCRIPTION_VARIANTS is empty: " +
            "monthly keys would never expire"
    }
    // The check above runs first, so a bad subscription setup throws even when purchaseUrl is
    // null. The monthly price is filled in only when a subscribe link exists.
    return purchaseUrl?.let {
        LicenseInfo(
            purchaseUrl = it,
            displayPrice = "\$79",
            subscribeUrl = subscribeUrl,
            monthlyDisplayPrice = if (subscribeUrl != null) "\$8" else null,
            billingUrl = "https://shop.example/billing",
            billingProvider = "Lemon Squeezy",
        )
    }
}

fun createLicenseManager(): LicenseManager {
    // This one flag decides three things: a 14-day or 0-day trial, whether the parsed key is kept
    // or replaced by null, and whether a store client exists.
    val verified = CodeSignatureChecker.isVerified()
    val ledgerFile = Path(AppDirs.licenseFile.absolutePath)
    // Only verified builds get a trial, a signing key and the store client.
    val trialDays = if (verified) 14 else 0
    return LicenseManager(
        ledger = ledgerFile,
        clock = AppContext.settings,
        signedKey = VerificationKey.parse("MCowBQYDK2VwAyEA6BgnGL+S7lprm7FEUaCnR9miStMuarv82l7+zjQrLZ8=")
            ?.takeIf { verified } as KeyRecord?,
        machineIds = MachineIdSupplier,
        purchase = createStoreConfig(),
        store = if (verified) {
            // Even a verified build gets no store client when MONTHLY_VARIANTS is empty.
            MONTHLY_VARIANTS.takeIf { it.isNotEmpty() }
                ?.let {
                    // Passing describeMachine as a lambda means the machine description is
                    // computed only when the client asks for it.
                    LicenseClient(
                        LicenseApiClient,
                        it,
                        SUBSCRIPTION_VARIANTS,
                        { describeMachine() },
                    )
                }
        } else {
            null
        },
        trialDays = trialDays,
        dispatcher = Dispatchers.IO,
        store_ = LicenseStore,
    )
}

/**
 * This computer's name and platform. An unreadable host name falls back to "Computer" instead of
 * failing.
 */
private fun describeMachine(): String {
    // When os.name is missing, the platform part comes out empty, as in "host ()".
    val os = System.getProperty("os.name") ?: ""
    // The COMPUTERNAME environment variable wins, then the local host name cut at its first dot.
    // For example, "studio.local" on "Mac OS X" gives "studio (macOS)".
    val host = System.getenv("COMPUTERNAME")
        ?: runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }.getOrNull()
        ?: "Computer"
    val platform = when {
        os.startsWith("Mac") -> "macOS"
        os.startsWith("Windows") -> "Windows"
        else -> os
    }
    return "$host ($platform)"
}

// Runs a license command-line option and exits with its status code.
fun runCli(args: List<String>): Nothing {
    val licenses = AppContext.licenseManager
    // The runBlocking block yields the exit code: 0 on success, 1 on a refusal or failure, 2 on
    // bad usage.
    val code = runBlocking {
        licenses.load()
        // An empty args list throws here. Any first argument other than the two named options
        // removes the license.
        when (args.first()) {
            "--activate" -> {
                val key = args.getOrNull(1)
                if (key == null) {
                    System.err.println("usage: Murmur --activate <key>").let { 2 }
                } else {
                    when (val result = licenses.activate(key)) {
                        is ActivationResult.Activated -> {
                            // The monthly flag is read from the manager's status after activation,
                            // not from the result. For example, a Licensed status with monthly =
                            // true adds ", Murmur Monthly" to the plan.
                            val monthly = (licenses.digestKey.value as? LicenseStatus.Licensed)?.monthly == true
                            println(
                                "licensed to ${result.info.name} <${result.info.email}> " +
                                    "(${result.info.plan}${if (monthly) ", Murmur Monthly" else ""})",
                            )
                            0
                        }
                        is ActivationResult.Refused -> {
                            System.err.println("refused: ${result.code}: ${result.message}")
                            1
                        }
                    }
                }
            }
            "--check-license" -> {
                // This value is taken before the online check so it can be compared with the one
                // read afterwards.
                val before = licenses.deriveKey()
                when (val status = licenses.checkLicense(online = true)) {
                    is LicenseStatus.Licensed -> {
                        // A monthly key whose last-confirmed time moved during this check was
                        // confirmed by the store just now; otherwise report when it last was.
                        val after = licenses.deriveKey()
                        val monthlyNote = when {
                            !status.monthly -> ""
                            after != before -> ", Murmur Monthly: the store confirmed it active just now"
                            else -> {
                                // The value from deriveKey is read as epoch milliseconds and
                                // printed as an ISO instant.
                                val confirmed = Instant.ofEpochMilli(after ?: 0L)
                                ", Murmur Monthly: not confirmed now (offline or an unclear answer); " +
                                    "last confirmed $confirmed"
                            }
                        }
                        println("licensed to ${status.info.name} (${status.info.plan})$monthlyNote")
                        0
                    }
                    is LicenseStatus.Lapsed -> {
                        System.err.println("lapsed (${status.reason}): ${status.reason.message}")
                        1
                    }
                    is LicenseStatus.Trial -> {
                        println("trial: ${status.daysLeft} day(s) left")
                        0
                    }
                    LicenseStatus.NoLicense -> {
                        System.err.println("the free trial has ended and there is no license")
                        1
                    }
                }
            }
            else -> {
                // A false result still means the license was removed here. Only the store slot
                // stayed taken, so the command exits with 1.
                val removed = licenses.removeLicense()
                if (removed) {
                    println("license removed").let { 0 }
                } else {
                    System.err.println(
                        "removed here; the store could not be reached to free the slot",
                    ).let { 1 }
                }
            }
        }
    }
    // exitProcess never returns, which matches the Nothing return type.
    exitProcess(code)
}

suspend fun ensureLicensed() {
    val licenses = AppContext.licenseManager
    licenses.load()
    // Trial and Licensed only print to standard error. NoLicense and Lapsed throw
    // IllegalStateException through error(), so any caller that needs a license stops here.
    when (val status = licenses.checkLicense()) {
        is LicenseStatus.Trial -> System.err.println("trial: ${status.daysLeft} day(s) left")
        is LicenseStatus.Licensed -> System.err.println("licensed to ${status.info.name}")
        LicenseStatus.NoLicense -> error(
            "the free trial has ended. Enter a license key in Murmur " +
                "(Help \u203a Enter License Key\u2026) to record and transcribe.",
        )
        is LicenseStatus.Lapsed -> error(status.reason.message)
    }
}
