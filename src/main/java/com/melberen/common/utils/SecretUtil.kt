/*
 * Hashes bytes with a named MessageDigest algorithm and returns the digest as hex.
 */
package com.melberen.common.utils

import java.security.MessageDigest

object SecretUtil {
    /**
     * 摘要的16进制字符串, algorithm: "SHA1", "SHA256", "MD5"
     */
    fun shaEncrypt(bytes: ByteArray, algorithm: String): String =
        MessageDigest.getInstance(algorithm).digest(bytes).toHexString()
}
