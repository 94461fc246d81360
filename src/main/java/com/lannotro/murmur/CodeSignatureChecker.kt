package com.lannotro.murmur

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object CodeSignatureChecker {
  /**
   * The lazy value runs the external checks at most once. Later calls reuse the result.
   */
  private val lazySealed = lazy { checkInstalledApp() }

  /** False only when the check is enabled and the installed bundle fails the signature or seal check. */
  fun isVerified(): Boolean = lazySealed.value

  fun verify(
    sha256: String,
    appPath: String?,
    enabled: Boolean,
    signingDetails: (File) -> String?,
    sealIntact: (File) -> Boolean?,
  ): Boolean {
    // An empty expected hash or a disabled check passes without inspecting anything.
    if (sha256.isEmpty() || !enabled) return true
    // Walks three levels up from the app path. A missing path or parent fails the check.
    val resources = File(appPath ?: return false).parentFile?.parentFile?.parentFile ?: return false
    // If the tool can't run or times out, the check passes.
    val details = signingDetails(resources) ?: return true
    // Takes the first non-whitespace token after the prefix. No match fails the check.
    val leaf = Regex(
      Regex.escape(decodeChars(14, 63, 59, 55, 19, 62, 63, 52, 46, 51, 60, 51, 63, 40, 103)) + "(\\S+)",
    ).find(details)?.groupValues?.get(1) ?: return false
    if (sha256Hex(leaf) != sha256) return false
    // Only an explicit false (exit code 1) fails. Null, from a timeout, an error or another exit
    // code, passes.
    return sealIntact(resources) != false
  }

  /**
   * The value is salted with a fixed prefix before hashing. The output is 64 lowercase hex
   * characters.
   */
  fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest((decodeChars(55, 47, 40, 55, 47, 40, 119, 41, 63, 59, 54, 96) + value).toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }

  private fun signingDetails(resources: File): String? = try {
    val process = ProcessBuilder(decodeChars(117, 47, 41, 40, 117, 56, 51, 52, 117, 57, 53, 62, 63, 41, 51, 61, 52), "-dv", "--verbose=2", resources.path)
      .redirectErrorStream(true)
      .start()
    // Read the output before waiting so a full pipe buffer can't block the child.
    val text = process.inputStream.bufferedReader().readText()
    if (process.waitFor(10, TimeUnit.SECONDS)) text else { process.destroy(); null }
  } catch (_: Exception) { null }

  private fun sealIntact(resources: File): Boolean? = try {
    val process = ProcessBuilder(decodeChars(117, 47, 41, 40, 117, 56, 51, 52, 117, 57, 53, 62, 63, 41, 51, 61, 52), decodeChars(119, 119, 44, 63, 40, 51, 60, 35), decodeChars(119, 119, 41, 46, 40, 51, 57, 46), resources.path)
      .redirectErrorStream(true)
      .start()
    process.inputStream.bufferedReader().readText() // drain output
    if (!process.waitFor(20, TimeUnit.SECONDS)) { process.destroy(); null }
    else when (process.exitValue()) {
      0 -> true   // seal intact
      1 -> false  // modified
      else -> null // inconclusive
    }
  } catch (_: Exception) { null }

  /**
   * Enabled only when isMac() is true.
   */
  private fun checkInstalledApp(): Boolean =
    verify(EXPECTED_SIGNING_KEY_SHA256, System.getProperty("jpackage.app-path"), isMac(),
      ::signingDetails, ::sealIntact)

  // Expected salted SHA-256 of the signing authority; an empty value disables the check.
  private val EXPECTED_SIGNING_KEY_SHA256: String = "c66aae00a4805abe8cf4bf3815d5b49eeef31519a145ebf44fa2a030a753b78f"

  // Each code point is XORed with 0x5A.
  private fun decodeChars(vararg codes: Int): String =
    String(CharArray(codes.size) { (codes[it] xor 0x5A).toChar() })
}
