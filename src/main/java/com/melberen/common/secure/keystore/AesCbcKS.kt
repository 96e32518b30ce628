/*
 * Encrypts and decrypts data with AES-256 in CBC mode under a key held in the Android Keystore.
 * The key string is the alias of the entry, not key material. Both directions first resolve the
 * alias through generateSecretKey, which returns the stored key or creates one on first use.
 * Encryption lets the cipher pick a random 16-byte IV and returns hex of the IV followed by the
 * ciphertext; decryption splits that layout back apart. Each public method returns an empty string
 * on failure.
 */
package com.melberen.common.secure.keystore

import android.annotation.TargetApi
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.melberen.common.utils.hexToByteArray
import com.melberen.common.utils.log
import com.melberen.common.utils.toHexString
import java.security.Key
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * KeyStore 版本的 AES256 CBC 模式
 * @Description 在 AES 高级加密标准中
 * ECB 模式最简单，它先将明文分成 N 个等长的块，然后对每个块进行加密，最后将加密之后的所有快拼接起来得到最后的密文
 * 但是用同样的秘钥加密同样的明文得到的密文还是相同的，所以安全性不算高，而且还会有“一致性”
 * CBC 模式引入了一个“随机向量”，然后把这个随机向量与明文进行按位异或，再进行加密
 *
 */
class AesCbcKS private constructor(){
    companion object {
        private const val TAG:String = "AesCbcKS"
        // 在 cbc 模式下 iv 必须得是 16个字节
        private const val IV_CBC_DEFAULT_SIZE:Int = 16
        /**
         * Key size in bits for newly generated entries.
         */
        private const val KEYSTORE_SIZE:Int = 256
        /**
         * Provider name used both to open the key store and to create the key generator, so new
         * keys live inside the Keystore.
         */
        private const val ALGORITHM_NAME = "AndroidKeyStore"
        private const val TRANSFORMATION_CBC:String = "AES/CBC/PKCS7Padding"

        /**
         * 生成秘钥
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Synchronized
        private fun generateSecretKey(keyString: String): SecretKey? {
            // The companion lock is held across lookup and creation, so two callers passing the
            // same new alias run one after the other and the second finds the key the first made.
            return try {
                val keyStore: KeyStore = KeyStore.getInstance(ALGORITHM_NAME)
                // The Android Keystore takes no input stream; load(null) only readies it for
                // queries.
                keyStore.load(null)
                //通过别名 alias 从 keyStore 里面 查询到 key
                val keyEntryKey: Key? = keyStore.getKey(keyString, null)
                // An entry under the alias that is not a SecretKey is passed over and a new AES
                // key is generated under the same alias.
                if (keyEntryKey != null && keyEntryKey is SecretKey) {
                    return keyEntryKey
                }
                val generator:KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ALGORITHM_NAME)
                // 设置 KeyGenParameterSpec
                val spec: KeyGenParameterSpec = KeyGenParameterSpec.Builder(
                    keyString,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setKeySize(KEYSTORE_SIZE)
                    .build()
                // The spec limits the key to encrypt and decrypt with CBC and PKCS7 padding,
                // matching TRANSFORMATION_CBC; other modes or paddings are refused when the cipher
                // is initialised.
                generator.init(spec)
                // 返回生成的秘钥
                generator.generateKey()
            }catch (e:Exception) {
                null
            }
        }

        /**
         * @param content 加密的字符串
         * @param key 密钥
         */
        @TargetApi(Build.VERSION_CODES.M)
        fun encrypt(content: String, key: String):String {
            // An empty text or alias returns an empty string before the Keystore is touched.
            if (!(content.isNotEmpty() && key.isNotEmpty())) {
                log(tag = TAG, message = "cbc encrypt param is not right")
                return ""
            }
            // The text is encoded as UTF-8, matching the String(result) decoding in decrypt.
            val bytes: ByteArray = content.toByteArray()
            return encrypt(bytes, key)
        }

        /**
         * @param contentBytes 加密的数据
         * @param key 密钥
         * @return 以 16个字节 iv + 加密数据
         */
        @TargetApi(Build.VERSION_CODES.M)
        fun encrypt(contentBytes:ByteArray, key: String):String {
            if (!(contentBytes.isNotEmpty() && key.isNotEmpty())) {
                log(tag = TAG, message = "cbc encrypt param is not right")
                return ""
            }
            try {
                //创建加密类
                val cipher = Cipher.getInstance(TRANSFORMATION_CBC)
                //创建密钥
                val secretKey:SecretKey? = generateSecretKey(key)
                if (secretKey == null) {
                    log(tag = TAG, "generateSecretKey is null")
                    return ""
                }
                //初始化加密类，设置加密模式和密钥
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                //加密数据
                val resultArray = cipher.doFinal(contentBytes)

                //将 iv 与加密数据整合
                val iv:ByteArray? = cipher.iv
                // No IV was given to init, so the cipher generated one; it is prepended so decrypt
                // can read it back. Example: a 5-byte text pads to one 16-byte block, giving 16 +
                // 16 = 32 bytes, which is 64 hex characters.
                if (iv!=null && iv.size == IV_CBC_DEFAULT_SIZE) {
                    // copyOf grows the IV array to the full length, leaving room after the IV for
                    // the ciphertext copied in next.
                    val destArray = iv.copyOf(iv.size + resultArray.size)
                    System.arraycopy(resultArray, 0, destArray, iv.size, resultArray.size)
                    return destArray.toHexString()
                }
                log(tag = TAG, "iv is invalid")
                return ""
            }catch (e:Exception) {
                return ""
            }
        }

        /**
         * @param cipherText 解密密文
         * @param key 密钥
         * @return 原文
         */
        @TargetApi(Build.VERSION_CODES.M)
        fun decrypt(cipherText: String, key: String):String {
            // The hex text must decode to the IV plus at least one byte; shorter input is rejected
            // by the byte overload.
            if (!(cipherText.isNotEmpty() && key.isNotEmpty())) {
                log(tag = TAG, "params is invalid")
                return ""
            }
            return decrypt(cipherText.hexToByteArray(), key)
        }

        /**
         * @param contentBytes 解密数据，前16个字节作为随机变量
         * @param key 密钥
         * @return 原文
         */
        @TargetApi(Build.VERSION_CODES.M)
        fun decrypt(contentBytes: ByteArray, key: String):String {
            // At least 17 bytes are needed: 16 for the IV and one or more of ciphertext.
            if (!(key.isNotEmpty() && contentBytes.size > IV_CBC_DEFAULT_SIZE)) {
                log(tag = TAG, message = "decrypt source or key is invalid")
                return ""
            }
            // An alias with no entry gets a fresh key here, which did not encrypt the data, so
            // decryption then throws or yields different bytes.
            val secretKey:SecretKey? = generateSecretKey(key)
            if (secretKey == null) {
                log(tag = TAG, message = "decrypt secret key is null")
                return ""
            }
            val ivArray:ByteArray = contentBytes.copyOf(IV_CBC_DEFAULT_SIZE)
            val spec: IvParameterSpec = IvParameterSpec(ivArray)
            return try {
                //创建解密类
                val cipher: Cipher = Cipher.getInstance(TRANSFORMATION_CBC)
                // 设置 iv 偏移量
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
                // Decrypts from offset 16 to the end, so the IV bytes are not fed to the cipher; a
                // padding or key mismatch throws and is turned into an empty string.
                val result:ByteArray = cipher.doFinal(contentBytes, IV_CBC_DEFAULT_SIZE, contentBytes.size-IV_CBC_DEFAULT_SIZE)
                String(result)
            } catch (e: Exception) {
                log(tag = TAG, message = e.message.toString())
                ""
            }
        }

    }
}
