/*
 * Computes SHA-256 digests of a string or a file, and an HMAC-SHA256 of a string under a string
 * key, each returned as hex text. Every method returns an empty string for empty input or on
 * failure, logging the reason. A caller therefore cannot tell an error from an empty input by the
 * result alone.
 */
package com.melberen.common.secure.hash

import com.melberen.common.utils.log
import com.melberen.common.utils.toHexString
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 安全哈希算法：SHA256
 */
class SHA256 private constructor(){
    companion object {
        private const val TAG = "SHA256"
        private const val ALGORITHM_NAME = "SHA-256"
        private const val ALGORITHM_MAC_NAME = "HmacSHA256"

        /**
         * 安全哈希算法 SHA 256
         * @param content 需要加密的字符串
         */
        fun sha256Encrypt(content: String): String {
            if (content.isEmpty()) {
                log(tag = TAG, message = "content is not null")
                return ""
            }
            return try {
                // Kotlin's toByteArray encodes as UTF-8, so the digest covers the UTF-8 bytes of
                // the text.
                val bytes: ByteArray = content.toByteArray()
                val digest = MessageDigest.getInstance(ALGORITHM_NAME)
                digest.update(bytes)
                digest.digest().toHexString()
            } catch (e: Exception) {
                log(tag = TAG, message = "SHA error")
                ""
            }
        }


        /**
         * 安全哈希算法 SHA 256 文件指纹
         */
        fun sha256FileEncrypt(file: File): String {
            // Missing and zero-length files both give an empty string instead of the digest of no
            // bytes.
            if (!(file.exists() && file.length() > 0)) {
                log(tag = TAG, message = "file is invalid")
                return ""
            }
            return try {
                val digest = MessageDigest.getInstance(ALGORITHM_NAME)
                FileInputStream(file).use {
                    var isUpdate: Boolean = false
                    val buffer: ByteArray = ByteArray(8192)
                    var n: Int = it.read(buffer)
                    // read returns -1 at end of stream; feeding the digest in chunks of up to 8192
                    // bytes keeps large files from being loaded whole.
                    while (n > 0) {
                        isUpdate = true
                        digest.update(buffer, 0, n)
                        n = it.read(buffer)
                    }
                    if (isUpdate) {
                        // This return leaves the whole function from inside use, which still
                        // closes the stream first.
                        return digest.digest().toHexString()
                    }
                }
                ""
            }catch (e:Exception) {
                log(tag = TAG, message = e.message.toString())
               ""
            }
        }

        fun sha256HMac(content: String, key: String): String {
            // Both message and key must be non-empty; the key's UTF-8 bytes are used directly as
            // the HMAC key.
            if (content.isNotEmpty() && key.isNotEmpty()) {
                return try {
                    val mac: Mac = Mac.getInstance(ALGORITHM_MAC_NAME)
                    val secret: SecretKeySpec =
                        SecretKeySpec(key.toByteArray(), ALGORITHM_MAC_NAME)
                    with(mac) {
                        init(secret)
                        doFinal(content.toByteArray())
                    }.toHexString()
                } catch (e: Exception) {
                    log(tag = TAG, message= "sha256HMac error")
                    ""
                }
            }
            log(tag = TAG, message = "param error")
            return ""
        }


    }
}
