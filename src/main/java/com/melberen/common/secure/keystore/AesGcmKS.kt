/*
 * Encrypts and decrypts data with AES-256 in GCM mode under an Android Keystore key named by an
 * alias string. generateSecretKey returns the stored key for the alias or creates a GCM-only key
 * on first use. Encryption lets the cipher pick a 12-byte IV and returns hex of the IV followed by
 * the ciphertext and its authentication tag. Decryption reads the IV from the first 12 bytes,
 * checks the tag and returns the text. Failures come back as an empty string, apart from exception
 * types that encrypt does not catch.
 */
package com.melberen.common.secure.keystore

import android.annotation.TargetApi
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.annotation.RequiresApi
import com.melberen.common.utils.hexToByteArray
import com.melberen.common.utils.log
import com.melberen.common.utils.toHexString
import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Google KeyStore 实现的 minApi 在 M 也就是 23
 * KeyStore GCM 不用提供 iv 值，只需要保证每次加密的 iv 值都不相同就好了，每次加密就会动态生成iv
 */
class AesGcmKS private constructor() {
    companion object {
        private const val ALGORITHM_NAME:String = "AndroidKeyStore"
        /**
         * 标准的 AES/GCM/NoPadding iv 值的长度是 12
         */
        private const val IV_GCM_DEFAULT_SIZE: Int = 12
        /**
         * Key size in bits for new entries.
         */
        private const val KEYSTORE_SIZE: Int = 256
        private const val TRANSFORMATION: String = "AES/GCM/NoPadding"
        private const val TAG: String = "AesGcm"

        /**
         * 生成秘钥
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Synchronized
        private fun generateSecretKey(keyString: String): SecretKey? {
            // Synchronized so that lookup and creation for one alias run as a single step across
            // threads.
            return try {
                val keyStore: KeyStore = KeyStore.getInstance(ALGORITHM_NAME)
                keyStore.load(null)
                //通过别名 alias 从 keyStore 里面 查询到 key
                val keyEntryKey: Key? = keyStore.getKey(keyString, null)
                // A found key is reused whatever mode it was made for; a key that AesCbcKS created
                // under the same alias is limited to CBC, so cipher init fails here and the result
                // is an empty string.
                if (keyEntryKey != null && keyEntryKey is SecretKey) {
                    return keyEntryKey
                }
                val generator:KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ALGORITHM_NAME)
                // 设置 KeyGenParameterSpec
                val spec: KeyGenParameterSpec = KeyGenParameterSpec.Builder(
                    keyString,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(KEYSTORE_SIZE)
                    .build()
                generator.init(spec)
                // 返回生成的秘钥
                generator.generateKey()
            }catch (e:Exception) {
                // The failure is logged, and the null result makes every caller return an empty
                // string.
                log(tag=TAG, message = e.message.toString())
                null
            }
        }

        @RequiresApi(Build.VERSION_CODES.M)
        fun encrypt(content: String, key: String):String {
            if (!(content.isNotEmpty() && key.isNotEmpty())) {
                log(tag = TAG, message = "content or alias is null")
                return ""
            }
            // The text is encoded as UTF-8, the encoding decrypt uses to rebuild the string.
            val contentBytes: ByteArray = content.toByteArray()
            return encrypt(contentBytes, key)
        }

        /**
         * @param contentBytes 加密数据
         * @param key 密钥
         * @return iv + 加密后的数据
         */
        @RequiresApi(Build.VERSION_CODES.M)
        fun encrypt(contentBytes:ByteArray, key: String):String {
            // Unlike the String overload, this rejection is not logged.
            if (!(contentBytes.isNotEmpty() && key.isNotEmpty())) {
                return ""
            }
            try {
                //创建加密类
                val cipher: Cipher = Cipher.getInstance(TRANSFORMATION)
                //创建密钥
                val secretKey:SecretKey? = generateSecretKey(key)
                if (secretKey == null) {
                    log(tag = TAG, "secret key is null")
                    return ""
                }
                //初始化加密类，设置加密模式和密钥
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                // 加密数据
                val resultArray:ByteArray = cipher.doFinal(contentBytes)

                // 将 iv 与加密数据整合
                val iv:ByteArray? = cipher.iv
                // decrypt expects a 128-bit tag appended by doFinal; with it, 5 bytes of text give
                // 12 + 5 + 16 = 33 bytes, which is 66 hex characters.
                if (iv!=null && iv.size == IV_GCM_DEFAULT_SIZE) {
                    val destArray = iv.copyOf(iv.size + resultArray.size)
                    System.arraycopy(resultArray, 0, destArray, iv.size, resultArray.size)
                    return destArray.toHexString()
                }
                log(tag = TAG, "iv is invalid")
                return ""

            }catch (e:GeneralSecurityException) {
                // Only GeneralSecurityException is caught; any other exception from the Keystore
                // or the cipher reaches the caller.
                return ""
            }
        }

        @RequiresApi(Build.VERSION_CODES.M)
        fun decrypt(source:String, key:String):String {
            if (!(source.isNotEmpty() && key.isNotEmpty())) {
                log(tag=TAG, message="param is null")
                return ""
            }
            return decrypt(source.hexToByteArray(), key)
        }

        /**
         * @param dataBytes 密文
         * @param key 密钥
         * @return 解码后的原始数据
         */
        @RequiresApi(Build.VERSION_CODES.M)
        fun decrypt(dataBytes:ByteArray, key:String):String {
            // More than 12 bytes are required, although valid input also carries the tag after the
            // IV.
            if (!(dataBytes.size > IV_GCM_DEFAULT_SIZE && key.isNotEmpty())) {
                log(tag = TAG, message = "param is invalid")
                return ""
            }
            val secretKey:SecretKey? = generateSecretKey(key)
            if (secretKey == null) {
                log(tag = TAG, message = "secret key is null")
                return ""
            }
            val ivbytes = dataBytes.copyOf(IV_GCM_DEFAULT_SIZE)
            // 128 is the tag length in bits; it must match the tag length used at encryption or
            // the tag check fails.
            val spec: GCMParameterSpec = GCMParameterSpec(128, ivbytes)
            return try {
                //创建解密类
                val cipher: Cipher = Cipher.getInstance(TRANSFORMATION)
                // 设置 iv 偏移量
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
                // Everything after the IV is ciphertext followed by the tag; doFinal verifies the
                // tag and throws if the data or key does not match, which ends as an empty string.
                // Example: 33 bytes give IV bytes 0–11 and 21 bytes of input, 5 of them text.
                val result:ByteArray = cipher.doFinal(dataBytes, IV_GCM_DEFAULT_SIZE, dataBytes.size-IV_GCM_DEFAULT_SIZE)
               // Decodes as UTF-8, the encoding used by the String encrypt overload.
               String(result)
            } catch (e:Exception) {
                log(tag = TAG, message = "GCM decrypt data exception: ${e.message}")
                ""
            }
        }
    }
}
