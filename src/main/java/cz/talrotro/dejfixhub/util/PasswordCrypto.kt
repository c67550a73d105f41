/*
 * encrypt draws a fresh random salt and IV on every call and derives the key from the password and
 * that salt. It returns MARKER followed by Base64 of the salt, the IV and the sealed bytes.
 * tryDecryptOrPlain reverses this by cutting the decoded bytes at the same fixed offsets, and it
 * returns text without the marker unchanged. Both sides build their Cipher through cipher, so the
 * constants must match on both. Any decoding or authentication failure comes out as one
 * IllegalArgumentException.
 */
package cz.talrotro.dejfixhub.util

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Šifrovaný export (.dhub): MARKER, then Base64 of salt, IV and the AES-GCM ciphertext, the key
 * derived from the password with PBKDF2WithHmacSHA256.
 */
object PasswordCrypto {
    private const val MARKER = "DHUB1:"
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    /**
     * The salt and IV lengths and the iteration count are not written into the output. Changing
     * any of them makes existing files undecryptable.
     */
    private const val ITERATIONS = 100_000

    fun encrypt(plain: String, password: String): String {
        val random = SecureRandom()
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        // With a 128-bit tag, GCM appends 16 bytes. For example, 100 plain bytes give 16 + 12 +
        // 116 = 144 bytes, which Base64 turns into 192 characters.
        val sealed = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plain.toByteArray(Charsets.UTF_8))
        return MARKER + Base64.getEncoder().encodeToString(salt + iv + sealed)
    }

    fun looksEncrypted(text: String): Boolean = text.startsWith(MARKER)

    fun tryDecryptOrPlain(text: String, password: String?): String {
        // Plain JSON passes straight through, so a single call accepts both forms.
        if (!looksEncrypted(text)) return text
        if (password.isNullOrEmpty()) throw IllegalArgumentException("Export je šifrovaný, chybí heslo.")
        return try {
            // trim tolerates a trailing newline after the Base64.
            val bytes = Base64.getDecoder().decode(text.removePrefix(MARKER).trim())
            // Input shorter than 28 bytes makes copyOfRange throw, and that ends up as the
            // wrong-password message below.
            val salt = bytes.copyOfRange(0, SALT_BYTES)
            val iv = bytes.copyOfRange(SALT_BYTES, SALT_BYTES + IV_BYTES)
            // A wrong password yields a different key, so the GCM tag check fails in doFinal and
            // the error is rewrapped below.
            val plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv)
                .doFinal(bytes, SALT_BYTES + IV_BYTES, bytes.size - SALT_BYTES - IV_BYTES)
            String(plain, Charsets.UTF_8)
        } catch (e: Exception) {
            throw IllegalArgumentException("Špatné heslo nebo poškozený soubor.", e)
        }
    }

    private fun cipher(mode: Int, password: String, salt: ByteArray, iv: ByteArray): Cipher {
        // Asks PBKDF2 for 256 bits, so AES runs with a 256-bit key.
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }
    }
}
