/*
 * Encrypts and decrypts strings with AES-GCM, producing hex text made of a 12-byte random IV (24
 * hex chars) followed by the ciphertext with its 16-byte authentication tag. The hex-key overloads
 * decode the key and check its length. The byte-key string overloads create the IV or split it off
 * with getIvOrSource, and the byte-array overloads run the cipher. Keys must be at least 16 bytes,
 * and failures are logged or swallowed and reported as an empty string or array.
 */
package com.melberen.common.secure.aes

import com.melberen.common.utils.hexToByteArray
import com.melberen.common.utils.log
import com.melberen.common.utils.toHexString
import java.security.GeneralSecurityException
import java.security.Key
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesGcm private constructor() {
    companion object {

        private const val ALGORITHM = "AES"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG = "AesGcm"
        /**
         * Serves as the minimum key length and, multiplied by 8, as the 128-bit GCM tag length
         * given to every GCMParameterSpec.
         */
        private const val KEY_LENGTH_DEFAULT = 16
        /**
         * 12 bytes is the standard GCM nonce size; in hex it is the 24-char prefix that
         * getIvOrSource splits off.
         */
        private const val IV_RANDOM_SIZE = 12


        /**
         * 拆分出IV（前24个hex字符）或密文
         */
        private fun getIvOrSource(source: String, isIv: Boolean): String {
            // Input of exactly 24 chars passes this check but leaves an empty ciphertext, which
            // decrypt then rejects.
            if (source.isNotEmpty() && source.length >= 24) {
                return if (isIv) source.substring(0, 24) else source.substring(24)
            } else {
                log(TAG, "IV is invalid")
            }
            return ""
        }

        /**
         * 生成random
         */
        private fun generateSecureRandom(): ByteArray {
            try {
                // Each call draws a fresh IV, since GCM must not reuse an IV with the same key;
                // the empty array returned on failure makes the byte-array encrypt return empty.
                val random = ByteArray(IV_RANDOM_SIZE)
                val secureRandom = SecureRandom()
                secureRandom.nextBytes(random)
                return random
            } catch (e: Exception) {
            }
            return byteArrayOf()
        }

        /**
         * 加密
         * @params content: 待加密数据
         * @params key: 密钥，hex编码
         * @return 加密后的密文，IV和密文的拼接hex编码
         */
        fun encrypt(content: String, key: String): String {
            if (content.isNotEmpty() && key.isNotEmpty()) {
                val keyBytes = key.hexToByteArray()

                // Only a lower bound is checked here; a key longer than 16 bytes that is not a
                // valid AES size fails later at cipher init and comes back as an empty string.
                if (keyBytes.size < KEY_LENGTH_DEFAULT) {
                    log(TAG, "key length is not right")
                } else {
                    return encrypt(content, keyBytes)
                }
            }
            return ""
        }

        /**
         * 加密
         * @params content: 待加密数据
         * @params keyBytes: 密钥
         * @return 加密后的密文，IV和密文的拼接hex编码
         */
        fun encrypt(content: String, keyBytes: ByteArray): String {
            if (content.isNotEmpty() && keyBytes.size >= KEY_LENGTH_DEFAULT) {
                val ivRandom = generateSecureRandom()
                val dataBytes = content.toByteArray()
                val encryptData = AesGcm.encrypt(dataBytes, keyBytes, ivRandom)
                // Example: a 5-byte UTF-8 plaintext gives 5 ciphertext bytes plus a 16-byte tag,
                // or 42 hex chars, so the output is 24 + 42 = 66 hex chars.
                return if (encryptData.isEmpty()) "" else ivRandom.toHexString() + encryptData.toHexString()
            }
            return ""
        }

        /**
         * 加密
         * @params contentBytes: 待加密数据
         * @params keyBytes: 密钥
         * @params ivBytes: 加密初始矢量
         * @return 加密后的密文
         */
        fun encrypt(contentBytes: ByteArray, keyBytes: ByteArray, ivBytes: ByteArray): ByteArray {
            // The IV only has to be at least 12 bytes, so a longer IV passed by a caller is
            // accepted and used as it is.
            if (contentBytes.isEmpty() || keyBytes.size < KEY_LENGTH_DEFAULT || ivBytes.size < IV_RANDOM_SIZE) {
                return byteArrayOf()
            }
            try {
                val secretKey = SecretKeySpec(keyBytes, ALGORITHM)
                // The tag length is given in bits: 16 * 8 = 128.
                val gcmParameterSpec = GCMParameterSpec(KEY_LENGTH_DEFAULT * 8, ivBytes)
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec)
                // Only GeneralSecurityException is caught here; other runtime exceptions from the
                // cipher propagate to the caller.
                return cipher.doFinal(contentBytes)
            } catch (e: GeneralSecurityException) {
            }
            return byteArrayOf()
        }

        /**
         * 解密
         * @params source: 密文，ivRandom+content,hex编码
         * @params key: 密钥
         * @return 明文
         */
        fun decrypt(source: String, key: String): String {
            if (source.isNotEmpty() && key.isNotEmpty()) {
                val keyBytes = key.hexToByteArray()
                if (keyBytes.size < KEY_LENGTH_DEFAULT) {
                    log(TAG, "key length is not right")
                } else {
                    return decrypt(source, keyBytes)
                }
            }
            return ""
        }

        /**
         * 解密
         * @params data: 密文，ivRandom+content,hex编码
         * @params keyBytes: 密钥
         * @return 明文
         */
        fun decrypt(data: String, keyBytes: ByteArray): String {
            if (data.isNotEmpty() && keyBytes.size >= KEY_LENGTH_DEFAULT) {
                try {
                    val secretKey: Key = SecretKeySpec(keyBytes, ALGORITHM)
                    val cipher = Cipher.getInstance(TRANSFORMATION)
                    val ivText = getIvOrSource(data, true)
                    val content = getIvOrSource(data, false)
                    // Both halves must be non-empty; because the split happens before decoding,
                    // input that is too short is rejected without calling the cipher.
                    if (ivText.isNotEmpty() && content.isNotEmpty()) {
                        val iv = ivText.hexToByteArray()
                        val gcmParameterSpec = GCMParameterSpec(KEY_LENGTH_DEFAULT * 8, iv)
                        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec)
                        // doFinal verifies the tag; a wrong key, wrong IV or altered ciphertext
                        // throws AEADBadTagException, which is caught below and gives an empty
                        // string.
                        val bytes = cipher.doFinal(content.hexToByteArray())
                        return String(bytes)
                    }
                    log(TAG, "ivParameter or source is null")
                    return ""
                } catch (e: Exception) {
                    log(TAG, "GCM decrypt data exception: ${e.message}")
                }
            }
            return ""
        }

        /**
         * 解密
         * @params dataBytes: 待解密密文
         * @params keyBytes: 密钥
         * @params ivBytes: 初始向量
         * @return 明文
         */
        fun decrypt(dataBytes: ByteArray, keyBytes: ByteArray, ivBytes: ByteArray): String {
            // Unlike encrypt, this overload does not check the IV size; an unusable IV fails in
            // init, is caught, and returns an empty string.
            if (dataBytes.isNotEmpty() && keyBytes.size >= KEY_LENGTH_DEFAULT) {
                try {
                    val secretKey: Key = SecretKeySpec(keyBytes, ALGORITHM)
                    val cipher = Cipher.getInstance(TRANSFORMATION)
                    val gcmParameterSpec = GCMParameterSpec(KEY_LENGTH_DEFAULT * 8, ivBytes)
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec)
                    val bytes = cipher.doFinal(dataBytes)
                    // Decodes the plaintext as UTF-8, which matches content.toByteArray() in
                    // encrypt.
                    return String(bytes)
                } catch (e: Exception) {
                    log(TAG, "GCM decrypt data exception: ${e.message}")
                }
            }
            return ""
        }
    }
}
