/*
 * Derives a salted PBKDF2 hash of a password and checks a password against a stored hash. Hashing
 * draws a fresh 16-byte salt from SecureRandom and runs PBKDF2 with HMAC-SHA1 or HMAC-SHA256 to a
 * 32-byte key. It returns the salt hex followed by the key hex. Validation reads the salt back
 * from the first RANDOM_SIZE * 2 characters, re-derives with each HMAC in turn and compares whole
 * strings, so both sides must use the same iteration count.
 */
package com.melberen.common.secure.hash

import android.os.Build
import com.melberen.common.utils.hexToByteArray
import com.melberen.common.utils.log
import com.melberen.common.utils.toHexString
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * 基于密码的安全算法，计算出的值是一样的，不可逆的，可以用来作为单项加密使用，增加暴力破解难度，和 Salt 有点像，可以增加加密难度，只是 Salt 一般是我们自己设定的。
 * SHA1：160bit
 * SHA256：256bit
 */
class PBKDF2 private constructor() {
    companion object {
        private const val TAG = "PBKDF2"
        private const val TRANSFORMATION_SHA1 = "PBKDF2WithHmacSHA1"
        private const val TRANSFORMATION_SHA256 = "PBKDF2WithHmacSHA256"
        /**
         * Salt length in bytes; as hex it fills the first 32 characters of a stored value.
         */
        private const val RANDOM_SIZE = 16
        /**
         * Derived key length in bytes, passed to PBEKeySpec as 32 * 8 = 256 bits, so the hash part
         * is 64 hex characters and a full stored value is 32 + 64 = 96 characters.
         */
        private const val KEY_LENGTH = 32
        private const val ENCODE_DEFAULT_TIMES = 10000

        /**
         * Hashing step shared by both public paths; the sha1 default picks the HMAC from the
         * running API level, while validatePassword passes it explicitly to try both.
         */
        private fun encryptPassword(
            password: String,
            randomBytes: ByteArray,
            iterations: Int,
            sha1: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        ): String {
            // An empty password yields an empty string, and validatePassword rejects empty
            // passwords before hashing, so such a value can never validate.
            if (password.isEmpty()) {
                log(tag = TAG, message = "pwd is empty")
                return ""
            }

            val bytes = try {
                // Below API 26 the hash uses HMAC-SHA1, otherwise HMAC-SHA256; validatePassword
                // also accepts a SHA1 value stored before the OS was upgraded.
                val factory: SecretKeyFactory = if (sha1) {
                    log(tag = TAG, message = "sha 1")
                    SecretKeyFactory.getInstance(TRANSFORMATION_SHA1)
                } else {
                    log(tag = TAG, message = "sha 256")
                    SecretKeyFactory.getInstance(TRANSFORMATION_SHA256)
                }
                val chars = password.toCharArray()
                val spec = PBEKeySpec(chars, randomBytes, iterations, KEY_LENGTH * 8)
                val secretKey = factory.generateSecret(spec)
                secretKey.encoded
            } catch (e: Exception) {
                byteArrayOf()
            }
            return randomBytes.toHexString() + bytes.toHexString()
        }

        /**
         * @return 16byte 128 bit
         */
        private fun generateSecureRandom():ByteArray {
            return try {
                val array:ByteArray = ByteArray(RANDOM_SIZE)
                SecureRandom().nextBytes(array)
                array
            }catch (e:Exception) {
                byteArrayOf()
            }
        }

        /**
         * Uses ENCODE_DEFAULT_TIMES (10000) iterations; a value made here must be checked with a
         * validatePassword call that uses the same count.
         */
        fun encryptPassword(password: String): String {
            return encryptPassword(password, ENCODE_DEFAULT_TIMES)
        }

        fun encryptPassword(password: String, times: Int): String {
            val random = generateSecureRandom()
            return encryptPassword(password, random, times)
        }

        fun validatePassword(password: String, cipherText: String): Boolean {
            return validatePassword(password, cipherText, ENCODE_DEFAULT_TIMES)
        }

        fun validatePassword(password: String, cipherText: String, times: Int): Boolean {
            // A value of 32 characters or fewer has no hash after the salt, so it is rejected
            // before any derivation.
            if (cipherText.length <= RANDOM_SIZE * 2) {
                return false
            }
            if (password.isEmpty()) {
                return false
            }
            if (cipherText.isEmpty()) {
                return false
            }
            // 前面 RANDOM_SIZE*2 位是随机数的字符串
            val randomText:String = cipherText.substring(0, RANDOM_SIZE * 2)
            // Re-hashes with the stored salt and compares the whole string, salt included; times
            // must equal the iteration count used when hashing.
            // Each HMAC is tried once (SHA256 fails at once below API 26, where it is missing).
            val salt = randomText.hexToByteArray()
            return cipherText == encryptPassword(password, salt, times, false) ||
                    cipherText == encryptPassword(password, salt, times, true)
        }
    }
}
