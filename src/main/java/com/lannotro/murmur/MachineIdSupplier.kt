/*
 * Derives a stable id for this computer from the operating system's own machine identifier,
 * falling back to the host name. Only its SHA-256 hash is handed out, as 64 lowercase hex digits.
 */
package com.lannotro.murmur

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest

/**
 * This computer's id for the store's activation slots. The ledger keeps it with the key, so a
 * ledger copied to another computer brings no licence with it.
 */
object MachineIdSupplier {
    /**
     * Computed once on first use and reused for the life of the process, so the external tool runs
     * at most once.
     */
    private val id by lazy {
        // A failed regex match or an empty result counts as absent and falls through to the host
        // name.
        val raw = when {
            isMac() -> Regex("\"IOPlatformUUID\" = \"([^\"]+)\"")
                .find(runTool(listOf("ioreg", "-rd1", "-c", "IOPlatformExpertDevice"), 10).second)?.groupValues?.get(1)
            isWindows() -> Regex("MachineGuid\\s+REG_SZ\\s+(\\S+)")
                .find(runTool(listOf("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid"), 10).second)
                ?.groupValues?.get(1)
            else -> listOf("/etc/machine-id", "/var/lib/dbus/machine-id").map(::File).firstOrNull { it.isFile }?.readText()?.trim()
        }?.takeIf { it.isNotEmpty() }
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("")
        // The system's id is meant to stay private, so only a hash of it is kept.
        MessageDigest.getInstance("SHA-256").digest("murmur:$raw".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun machineId(): String = id
}
