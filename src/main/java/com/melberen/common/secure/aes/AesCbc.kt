/*
 * Encrypts and decrypts strings with AES-CBC and PKCS5 padding under a 16-byte key, and stores
 * each result as one hex string in which the IV's hex is interleaved with the ciphertext's hex.
 * Encryption goes from the hex-key overload, to the byte-key overload, to the byte-array overload
 * with a fresh 16-byte IV, and then through mixContent. Decryption reverses this with
 * getIvOrSource and the byte-array decrypt. mixContent and getIvOrSource share one fixed layout of
 * character positions, so they must be changed together.
 */
package com.melberen.common.secure.aes

import com.melberen.common.utils.hexToByteArray
import com.melberen.common.utils.log
import com.melberen.common.utils.toHexString
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCbc private constructor() {
    companion object {

        private const val algorithmName = "AES"
        private const val transformationCbc = "AES/CBC/PKCS5Padding"
        /**
         * Required size in bytes for both the key and the IV; 16 bytes selects AES-128.
         */
        private const val keyLength = 16



        /**
         * 从混淆后的密文中拆出IV或密文
         */
        private fun getIvOrSource(cipherText: String, isIv: Boolean): String {
            if (cipherText.isEmpty()) return ""
            return try {
                val buffer = StringBuilder()
                if (isIv){
                    // The IV is read from positions 6–12, 16–26 and 32–48, giving 6 + 10 + 16 = 32
                    // hex chars, which is the 16-byte IV. These are the same places where
                    // mixContent inserts it.
                    buffer.append(cipherText.substring(6,12))
                    buffer.append(cipherText.substring(16,26))
                    buffer.append(cipherText.substring(32,48))
                } else {
                    // The ciphertext is the rest: positions 0–6, 12–16, 26–32 and 48 to the end.
                    // Input shorter than 48 chars makes substring throw, and the catch turns that
                    // into an empty string.
                    buffer.append(cipherText.substring(0,6))
                    buffer.append(cipherText.substring(12,16))
                    buffer.append(cipherText.substring(26,32))
                    buffer.append(cipherText.substring(48))
                }
                buffer.toString()
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * 生成random
         */
        private fun generateSecureRandom() : ByteArray {
            try {
                // 16 bytes matches keyLength, the IV size that the byte-array encrypt requires;
                // the empty array returned on failure makes that encrypt reject the call.
                val random = ByteArray(16)
                val secureRandom = SecureRandom()
                secureRandom.nextBytes(random)
                return random
            } catch (e: Exception) {
            }
            return byteArrayOf()
        }

        /**
         * 混淆密文
         */
        private fun mixContent(iv: String, contentHex: String) : String {
            // Normally both inputs pass this check: the IV hex is 32 chars, and PKCS5 padding
            // makes the ciphertext at least one 16-byte block, or 32 hex chars. An empty
            // ciphertext from a failed encrypt falls through to an empty result.
            if (iv.length > 16 && contentHex.length > 16) {
                try {
                    val buffer = StringBuilder()
                    // Example with a 32-char IV and a 32-char ciphertext: the output is content
                    // 0–6, IV 0–6, content 6–10, IV 6–16, content 10–16, IV 16–32, content 16–32.
                    // The IV therefore lands at output positions 6–12, 16–26 and 32–48 of the
                    // 64-char result.
                    buffer.append(contentHex.substring(0, 6))
                    buffer.append(iv.substring(0, 6))
                    buffer.append(contentHex.substring(6, 10))
                    buffer.append(iv.substring(6, 16))
                    buffer.append(contentHex.substring(10, 16))
                    buffer.append(iv.substring(16))
                    buffer.append(contentHex.substring(16))
                    return buffer.toString()
                } catch (e: Exception) {
                }
            }
            return ""
        }

        /// <desc>
        ///  AES加密 内容为string
        /// </desc>
        /// <para> key: 密钥，hex编码，128位长度 </para>
        /// <para> content: 待加密内容 </para>
        @JvmStatic
        fun encrypt(content: String, key: String): String {
            // The key string is parsed as hex, so 32 hex chars give the 16 bytes the byte-array
            // overload requires.
            val keyBytes = key.hexToByteArray()
            return encrypt(content, keyBytes)
        }

        /// <desc>
        ///  AES加密 传入内容和密钥，结果采用hex编码
        /// </desc>
        /// <para> content: 待加密内容 </para>
        fun encrypt(content: String, keyBytes: ByteArray): String {
            if (!(content.isNotEmpty() && keyBytes.size == keyLength)) {
                log("default", "cbc encrypt param is not right, key size must be $keyLength")
                return ""
            }
            val random = generateSecureRandom()
            // Kotlin's toByteArray encodes as UTF-8, which matches the UTF-8 String constructor
            // used in decrypt.
            val contentBytes = content.toByteArray()
            val encryptedBytes = AesCbc.encrypt(contentBytes, keyBytes, random)
            return mixContent(random.toHexString(), encryptedBytes.toHexString())
        }

        fun encrypt(contentBytes: ByteArray, keyBytes: ByteArray, ivBytes: ByteArray): ByteArray {
            if ((contentBytes.isNotEmpty() && (keyBytes.isNotEmpty() && keyBytes.size == keyLength)
                            && (ivBytes.isNotEmpty() && ivBytes.size == keyLength))) {
                try {
                    val secretKeySpec = SecretKeySpec(keyBytes, algorithmName)
                    val cipher = Cipher.getInstance(transformationCbc)
                    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, IvParameterSpec(ivBytes))
                    return cipher.doFinal(contentBytes)
                } catch (e: Exception) {
                    log("default", e.message.toString())
                }
            }
            // This line runs both when validation fails and after a caught cipher exception, so
            // callers get an empty array rather than an exception.
            log("default", "cbc encrypt param is not right, key and random size must be $keyLength")
            return byteArrayOf()
        }

        /// <desc>
        ///  AES解密 字符串密钥
        /// </desc>
        /// <para> cipherText: 待解密内容 </para>
        @JvmStatic
        fun decrypt(cipherText: String, key: String) : String {
            val keyBytes = key.hexToByteArray()
            return decrypt(cipherText, keyBytes)
        }

        /// <desc>
        ///  AES解密
        /// </desc>
        /// <para> cipherText: 待解密内容 </para>
        fun decrypt(cipherText: String, keyBytes: ByteArray) : String {
            if (!(cipherText.isNotEmpty() && keyBytes.size == keyLength)) {
                log("default", "iv or encrypted word is not right")
                return ""
            }
            // The IV is pulled from its fixed positions before hex decoding; a cipherText shorter
            // than 48 chars yields empty strings here.
            val ivText = getIvOrSource(cipherText, true)
            val iv = ivText.hexToByteArray()
            val encrypted = getIvOrSource(cipherText, false)
            val content = encrypted.hexToByteArray()
            return decrypt(content, keyBytes, iv)
        }

        fun decrypt(cipherBytes: ByteArray, keyBytes: ByteArray, ivBytes: ByteArray) : String {
            // Rejects any key or IV that is not exactly 16 bytes, including an IV part of
            // cipherText that did not decode to 16 bytes.
            if (!(cipherBytes.isNotEmpty() && (keyBytes.isNotEmpty() && keyBytes.size == keyLength) &&
                     (ivBytes.isNotEmpty() && ivBytes.size == keyLength))) {
                log("default", "cbc decrypt param is not right")
                return ""
            }
            val secretKeySpec = SecretKeySpec(keyBytes, algorithmName)
            try {
                val cipher = Cipher.getInstance(transformationCbc)
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, IvParameterSpec(ivBytes))
                // A wrong key or corrupted ciphertext can throw a padding exception here; it is
                // logged, and an empty string is returned.
                val finalBytes = cipher.doFinal(cipherBytes)
                return String(finalBytes)
            } catch (e: Exception) {
                log("default", e.message.toString())
            }
            log("default", "cbc decrypt param is not right")
            return ""
        }
    }
}
