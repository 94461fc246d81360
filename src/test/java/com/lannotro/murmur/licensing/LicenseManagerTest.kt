package com.lannotro.murmur.licensing

import com.lannotro.murmur.LicenseApiClient
import com.lannotro.murmur.LicenseStore
import com.lannotro.murmur.MachineIdSupplier
import com.lannotro.murmur.runMurmur
import java.io.File
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.time.Clock
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LicenseManagerTest {
    @TempDir lateinit var dir: File

    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val holder = LicenseHolder("Ada", "ada@example.com", "Personal")

    private fun manager(clock: Clock = Clock.systemUTC(), store: LicenseClient? = null) = LicenseManager(
        Path(File(dir, "license.txt").path), clock,
        VerificationKey.parse(Base64.getEncoder().encodeToString(pair.public.encoded)),
        MachineIdSupplier, null, store, 14, Dispatchers.Unconfined, LicenseStore,
    ).also { runBlocking { it.load() } }

    private fun sign(payload: String, key: PrivateKey = pair.private): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val sig = Signature.getInstance("Ed25519").apply { initSign(key); update(payload.toByteArray()) }.sign()
        return "MURMUR-" + enc.encodeToString(payload.toByteArray()) + "." + enc.encodeToString(sig)
    }

    @Test
    fun signedKeysActivateOnlyWhenTheSignatureHolds() = runBlocking {
        val payload = """{"name":"Ada","email":"ada@example.com","plan":"Personal"}"""
        val good = sign(payload)
        val licenses = manager()
        assertEquals(LicenseStatus.Trial(14), licenses.digestKey.value)
        val tampered = sign(payload.replace("Ada", "Eve")).substringBefore('.') + "." + good.substringAfter('.')
        val other = sign(payload, KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private)
        for (bad in listOf(tampered, other, "MURMUR-garbage")) {
            assertTrue(licenses.activate(bad) is ActivationResult.Refused, bad)
        }
        assertEquals(LicenseStatus.Trial(14), licenses.checkLicense())

        assertEquals(ActivationResult.Activated(holder), licenses.activate(good))
        assertEquals(LicenseStatus.Licensed(holder, false), manager().checkLicense())
        assertTrue(licenses.removeLicense())
        assertEquals(LicenseStatus.Trial(14), manager().digestKey.value)
    }

    @Test
    fun monthlyKeysLapseUnconfirmedAndStoreSlotsNeedTheStore() = runBlocking {
        val licenses = manager()
        licenses.activate(sign("""{"name":"Ada","email":"ada@example.com","plan":"Personal","monthly":true}"""))
        assertEquals(LicenseStatus.Licensed(holder, true), licenses.checkLicense())
        val confirmed = licenses.deriveKey()!!
        val later = manager(Clock.offset(Clock.systemUTC(), Duration.ofDays(36)))
        assertEquals(LicenseStatus.Lapsed(LapseReason.UNCONFIRMED), later.checkLicense())
        assertEquals(confirmed, later.deriveKey())

        // A store key whose slot the unreachable store can't free is still forgotten here.
        File(dir, "license.txt").writeText(
            """{"trialStart":0,"key":"K-1","machineId":"${MachineIdSupplier.machineId()}","instanceId":"i1",""" +
                """"holder":{"name":"Ada","email":"ada@example.com","plan":"Personal"}}""",
        )
        val stored = manager(store = LicenseClient(LicenseApiClient, setOf(1), setOf(2)) { "test" })
        assertEquals(LicenseStatus.Licensed(holder, false), stored.checkLicense(online = true))
        assertFalse(stored.removeLicense())
        assertEquals(LicenseStatus.NoLicense, manager().digestKey.value)
    }

    @Test
    fun commandLineTrialRefusalUsageAndEndedTrial() {
        assertEquals("trial: 14 day(s) left", runMurmur(dir, "--check-license").let { assertEquals(0, it.exit); it.out.trim() })
        runMurmur(dir, "--activate", "SOME-KEY").let { assertEquals(1, it.exit); assertTrue(it.err.startsWith("refused: "), it.err) }
        runMurmur(dir, "--activate").let { assertEquals(2, it.exit); assertTrue("usage" in it.err, it.err) }
        val started = System.currentTimeMillis() - Duration.ofDays(15).toMillis()
        File(dir, "license.txt").writeText("""{"trialStart":$started}""")
        runMurmur(dir, "--check-license").let { assertEquals(1, it.exit); assertTrue("trial has ended" in it.err, it.err) }
        val wav = File(dir, "x.wav").apply { writeBytes(ByteArray(44)) }
        runMurmur(dir, "--transcribe", wav.path).let {
            assertEquals(1, it.exit)
            assertTrue("failed: the free trial has ended" in it.err, it.err)
        }
    }
}
