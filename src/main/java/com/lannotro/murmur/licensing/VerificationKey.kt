package com.lannotro.murmur.licensing

import java.security.PublicKey

/** An Ed25519 public key that signed licence keys verify against. */
class KeyRecord(val publicKey: PublicKey)

object VerificationKey {
    /** The key from its base64 X.509 form, or null when it isn't one. */
    fun parse(base64: String): KeyRecord? = TODO()
}
