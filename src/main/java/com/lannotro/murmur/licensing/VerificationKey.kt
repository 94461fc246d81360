/*
 * Loads an Ed25519 public key from base64 X.509 text and checks signatures with it, as
 * LicenseManager.verify does for signed keys.
 */
package com.lannotro.murmur.licensing

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** An Ed25519 public key that signed licence keys verify against. */
class KeyRecord(val publicKey: PublicKey) {
    /** Whether [signature] is this key's signature of [data]. */
    fun verifies(data: ByteArray, signature: ByteArray): Boolean =
        Signature.getInstance("Ed25519").run {
            // A fresh Signature per call keeps verifies free of state shared between calls.
            initVerify(publicKey)
            update(data)
            verify(signature)
        }
}

object VerificationKey {
    /** The key from its base64 X.509 form, or null when it isn't one. */
    fun parse(base64: String): KeyRecord? = runCatching {
        // Bad base64 or a key that isn't Ed25519 ends in null.
        KeyRecord(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64))))
    }.getOrNull()
}
