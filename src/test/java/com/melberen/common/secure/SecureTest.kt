/*
 * Round-trip and failure tests for the security helpers. They cover AES in CBC and GCM with a
 * given key, the same modes with keys held in the Android Keystore by alias, SHA-256 digests and
 * HMAC, PBKDF2 password hashing and RSA signatures. Every failure is expected as an empty string
 * or false, never as an exception. Encryption is expected to vary between calls.
 */
package com.melberen.common.secure

import android.os.Build
import android.util.Base64
import com.melberen.common.secure.aes.AesCbc
import com.melberen.common.secure.aes.AesGcm
import com.melberen.common.secure.hash.PBKDF2
import com.melberen.common.secure.hash.SHA256
import com.melberen.common.secure.keystore.AesCbcKS
import com.melberen.common.secure.keystore.AesGcmKS
import com.melberen.common.secure.rsa.RsaSign
import com.melberen.common.utils.hexToByteArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.KeyPairGenerator

@RunWith(RobolectricTestRunner::class)
class SecureTest {

    /**
     * Keys are written as 32 hex characters, which makes 16 bytes after hexToByteArray.
     */
    private val key = "000102030405060708090a0b0c0d0e0f"
    private val otherKey = "0f0e0d0c0b0a09080706050403020100"

    @Test
    fun aesRoundTripsAndRejectsWrongKeyOrDamage() {
        // Paired function lists let one loop run the same checks against both modes.
        val encrypts = listOf<(String, String) -> String>(AesCbc::encrypt, AesGcm::encrypt)
        val decrypts = listOf<(String, String) -> String>(AesCbc::decrypt, AesGcm::decrypt)
        for (i in 0..1) {
            val sealed = encrypts[i]("秘密 text", key)
            assertEquals("秘密 text", decrypts[i](sealed, key))
            // Sealing the same text twice must give different output, so equal plaintexts cannot
            // be spotted from equal ciphertexts.
            assertNotEquals(sealed, encrypts[i]("秘密 text", key))
            // Cutting the last two characters damages the sealed text, and decrypt must report
            // this with an empty string.
            assertEquals("", decrypts[i](sealed.dropLast(2), key))
            assertEquals("", decrypts[i]("abcd", key))
            // Empty plaintext produces an empty string, not ciphertext.
            assertEquals("", encrypts[i]("", key))
        }
        // a wrong key: GCM's tag always fails; CBC only fails its padding, so a fixed IV keeps that certain
        assertEquals("", AesGcm.decrypt(AesGcm.encrypt("secret", key), otherKey))
        val iv = ByteArray(16)
        // The byte-array overloads take the IV explicitly, so the same IV can be passed to decrypt
        // with a different key.
        val cbc = AesCbc.encrypt("secret".toByteArray(), key.hexToByteArray(), iv)
        assertEquals("", AesCbc.decrypt(cbc, otherKey.hexToByteArray(), iv))
        val bytes = ByteArray(16) { it.toByte() }
        // A raw 16-byte key works through the ByteArray overloads of both modes.
        assertEquals("x", AesCbc.decrypt(AesCbc.encrypt("x", bytes), bytes))
        assertEquals("x", AesGcm.decrypt(AesGcm.encrypt("x", bytes), bytes))
        // A key of only two bytes is rejected with an empty string.
        assertEquals("", AesCbc.encrypt("x", "0001"))
    }

    @Test
    fun sha256DigestsFilesAndHmac() {
        val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        assertEquals(abc, SHA256.sha256Encrypt("abc"))
        // Empty input gives an empty string, not the digest of empty data.
        assertEquals("", SHA256.sha256Encrypt(""))
        val file = File.createTempFile("sha", ".txt").apply { writeText("abc") }
        // The file digest must equal the digest of the same text given as a string.
        assertEquals(abc, SHA256.sha256FileEncrypt(file))
        file.writeText("")
        assertEquals("", SHA256.sha256FileEncrypt(file))
        // An empty file and a missing file both give an empty string.
        assertEquals("", SHA256.sha256FileEncrypt(File(file.parent, "missing")))
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
            SHA256.sha256HMac("what do ya want for nothing?", "Jefe"))
        // An empty HMAC key gives an empty string.
        assertEquals("", SHA256.sha256HMac("text", ""))
    }

    @Test
    fun pbkdf2ValidatesOnlyTheRightPasswordAndCount() {
        val stored = PBKDF2.encryptPassword("pass", 100)
        // For this input the stored form is always 96 characters, and its first 32 alone do not
        // validate.
        assertEquals(96, stored.length)
        assertTrue(PBKDF2.validatePassword("pass", stored, 100))
        assertFalse(PBKDF2.validatePassword("pas", stored, 100))
        // The iteration count is part of validation, so the right password with 101 iterations
        // fails.
        assertFalse(PBKDF2.validatePassword("pass", stored, 101))
        assertFalse(PBKDF2.validatePassword("pass", stored.take(32), 100))
        assertEquals("", PBKDF2.encryptPassword(""))
        // a hash stored below API 26 (HMAC-SHA1) still validates after an OS upgrade
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        val old = try { PBKDF2.encryptPassword("pass", 100) } finally {
            // SDK_INT is restored in finally, so later checks and tests see API 35 again.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // Validation now runs at API 35 against a hash made at API 25.
        assertTrue(PBKDF2.validatePassword("pass", old, 100))
        assertFalse(PBKDF2.validatePassword("pas", old, 100))
    }

    @Test
    fun rsaSignVerifiesWithItsKeyOnly() {
        // Keys are passed as Base64 of their encoded forms, PKCS#8 for the private key and X.509
        // for the public key. Flag 0 is Base64.DEFAULT.
        fun pair(bits: Int) = KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()
            .let { Base64.encodeToString(it.private.encoded, 0) to Base64.encodeToString(it.public.encoded, 0) }
        val (private, public) = pair(2048)
        val sign = RsaSign.sign("content", private)
        assertTrue(RsaSign.verifySign("content", sign, public))
        assertFalse(RsaSign.verifySign("contents", sign, public))
        // A changed message and another pair's public key must both fail to verify.
        assertFalse(RsaSign.verifySign("content", sign, pair(2048).second))
        // Text that cannot be decoded as a signature returns false.
        assertFalse(RsaSign.verifySign("content", "not base64!", public))
        val (shortPrivate, shortPublic) = pair(1024)
        // A 1024-bit key is refused for signing, and a 2048-bit signature does not verify under
        // its public key.
        assertEquals("", RsaSign.sign("content", shortPrivate))
        assertFalse(RsaSign.verifySign("content", sign, shortPublic))
    }

    @Test
    fun keystoreAesRoundTripsPerAlias() {
        // Same checks as the AES test, but the key is looked up by alias in the keystore rather
        // than passed in.
        val encrypts = listOf<(String, String) -> String>(AesCbcKS::encrypt, AesGcmKS::encrypt)
        val decrypts = listOf<(String, String) -> String>(AesCbcKS::decrypt, AesGcmKS::decrypt)
        for (i in 0..1) {
            val sealed = encrypts[i]("keystore text", "alias$i")
            assertEquals("keystore text", decrypts[i](sealed, "alias$i"))
            assertNotEquals(sealed, encrypts[i]("keystore text", "alias$i"))
            // another alias's key: GCM's tag check gives "", CBC's padding check may pass on garbage
            assertNotEquals("keystore text", decrypts[i](sealed, "other$i"))
            if (i == 1) assertEquals("", decrypts[i](sealed, "other$i"))
            // Short input that cannot be a sealed value gives an empty string.
            assertEquals("", decrypts[i]("00ff", "alias$i"))
            assertEquals("", encrypts[i]("", "alias$i"))
        }
    }
}
