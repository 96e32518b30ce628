/*
 * Extension helpers for strings, bytes and numbers: regex checks for phone numbers and URLs, hex
 * and Base64 conversion, MD5 digests, in-memory gzip, decimal rounding and dotted version
 * comparison. Both MD5 helpers depend on ByteArray.toHexString for their lowercase hex output.
 */
package com.melberen.common.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.DecimalFormat
import java.util.zip.GZIPOutputStream

/**
 * 验证手机号码,使用正则表达:
 * - 1 首位一定为1
 * - [3456789] 二位为3至9其中之一
 * - \d{9} 之后为9位数字
 */
fun String.checkPhone(): Boolean = "[1][3456789]\\d{9}".toRegex().matches(this)


/**
 * 描述:[Byte]类型转换为16进制字符串
 *
 * @return 16进制字符串;-1 -> FF
 */
fun Byte.toHexString(): String = ((this.toInt() and 255) or 256).toString(16).substring(1).uppercase()

/**
 * 描述:Base64字符串解码为[ByteArray]
 *
 * @return [ByteArray]
 */
fun String.base64ToBytes(): ByteArray = Base64.decode(this, Base64.DEFAULT)

fun String.hexToByteArray(): ByteArray {
    val len = this.length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        // Each pair of characters makes one byte, with the first digit shifted up four bits. For
        // "1f", 1 shl 4 = 16, plus 15 gives 31.
        data[i / 2] = ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16)).toByte()
        i += 2
    }
    return data
}

/**
 * 描述：[ByteArray]转输出16进制字符串
 */
fun ByteArray.toHexString() :String{
    val hexArray = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
    val hexChars = CharArray(this.size shl 1) // this size * 2
    var j = 0
    this.forEachIndexed { _, b ->
        val ubi = b.toInt() ushr 4
        hexChars[j++] = hexArray[ubi and 0x0F]
        hexChars[j++] = hexArray[(b.toInt() and 0x0F)]
    }
    return String(hexChars)
}


/**
 * 描述：扩展函数，直接获取String的md5加密字符串
 */
fun String.encodeMd5() =
    MessageDigest.getInstance("Md5").run {
        update(toByteArray(Charset.forName("UTF-8")))
        // The 16-byte digest becomes 32 lowercase hex characters.
        digest().toHexString()
    }

/**
 * 描述：扩展函数，直接获取byte数组的md5加密字符串
 */
fun ByteArray.encodeMd5() =
    MessageDigest.getInstance("Md5").run {
        update(this@encodeMd5)
        digest().toHexString()
    }


/**
 * 描述：判断字符是否为字母
 *
 * @return true表示为字母；否则不是
 */
fun Char.isLetter(): Boolean {
    return when (this) {
        in 'A'..'Z' -> true
        in 'a'..'z' -> true
        else -> false
    }
}


/**
 * 描述：是否为下一行或回车字符
 *
 * @return true：是；false：不是
 */
fun Char.nextLine() = '\n' == this || '\r' == this


/**
 * 保留两个小数点
 */
fun Double.decimalTwo() = DecimalFormat("0.00").format(this)

/**
 * 描述：判断是图片地址
 */
fun String.checkImageUrl(): Boolean {
    return ".*?(gif|jpeg|png|jpg|bmp)".toRegex().matches(this)
}

/**
 * 描述：判断是网址
 */
fun String.checkUrl(): Boolean {
    return "^(https|http)://.*?\$(net|com|.com.cn|org|me|)".toRegex().matches(this)
}


/**
 * 描述：判断是网址
 */
fun String.checkHttpUrl(): Boolean {
    return "^(https|http)://.*".toRegex().matches(this)
}


fun String.gzipCompress(): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream()
    // The bytes are read only after use has closed the gzip stream, because closing writes the
    // gzip trailer. Kotlin's toByteArray defaults to UTF-8.
    GZIPOutputStream(byteArrayOutputStream).use { gzipOutputStream ->
        val buffer = this.toByteArray()

        gzipOutputStream.write(buffer)
    }
    return byteArrayOutputStream.toByteArray()
}

fun ByteArray.gzipCompress(): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream()
    GZIPOutputStream(byteArrayOutputStream).use { gzipOutputStream ->
        gzipOutputStream.write(this)
    }
    return byteArrayOutputStream.toByteArray()
}

/**
 * BigDecimal(Double) keeps the exact binary value, so 2.675.format(2) gives 2.67, since the stored
 * value is slightly below 2.675.
 */
fun Double.format(scale: Int): Double = BigDecimal(this).setScale(scale, BigDecimal.ROUND_HALF_UP).toDouble()

/**
 * 版本号判断，0.5.0与0.4.0相比，向最高位开始辨别，较大的版本higher返回1，相等返回0，较小的lower返回-1
 * @param version 要比较的版本号
 */
fun String.compareToVersion(version: String): Int? {
    // The receiver is compared against the argument, giving 1 when the receiver is higher. For
    // "0.5.0" vs "0.4.0", index 1 compares 5 > 4 and returns 1. Only each part's leading digits
    // count, so "2beta" reads as 2, and a part without leading digits returns null.
    val version1Array = version.split(".").filter { it.isNotEmpty() }
    val version2Array = this.split(".").filter { it.isNotEmpty() }

    val minLength = if (version2Array.size > version1Array.size) {
        version1Array.size
    } else {
        version2Array.size
    }
    val regex = "^\\d+".toRegex()
    for (index in 0 until minLength) {
        val currentVersion = regex.find(version2Array[index])?.value?.toInt() ?: return null
        val comparisonVersion = regex.find(version1Array[index])?.value?.toInt() ?: return null
        if (currentVersion != comparisonVersion) {
            return (if (currentVersion > comparisonVersion) 1 else -1)
        }
    }
    // When the common parts are equal, the version with more parts is higher, so "1.0.0" vs "1.0"
    // gives 1.
    return when {
        version2Array.size > version1Array.size -> 1
        version2Array.size == version1Array.size -> 0
        else -> -1
    }
}
