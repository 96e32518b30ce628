/*
 * Pins the string, number and date extensions to worked values. These cover phone and URL checks,
 * hex, Base64, MD5 and gzip encodings, rounding, version comparison and time formatting. The
 * time-zone test changes the JVM-wide default zone and restores it in finally, so later tests see
 * the original zone.
 */
package com.melberen.common.utils

import com.melberen.common.model.TimeInfo
import com.melberen.common.model.TimeInt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class TextAndDateTest {

    @Test
    fun stringChecksAndEncodings() {
        assertTrue("13812345678".checkPhone())
        // An 11-digit number starting with 13 passes; a 12 prefix or only ten digits fail.
        assertFalse("12812345678".checkPhone() || "1381234567".checkPhone())
        assertEquals("FF", (-1).toByte().toHexString())
        assertArrayEquals(byteArrayOf(10, -1), "0AFF".hexToByteArray())
        // A single byte gives upper case, but a byte array gives lower case.
        assertEquals("0aff", byteArrayOf(10, -1).toHexString())
        assertEquals("hi", String("aGk=".base64ToBytes()))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".encodeMd5())
        assertEquals("abc".encodeMd5(), "abc".toByteArray().encodeMd5())
        assertTrue('a'.isLetter() && 'Z'.isLetter() && !'1'.isLetter())
        assertTrue('\n'.nextLine() && '\r'.nextLine() && !' '.nextLine())
        assertEquals("2.50", 2.5.decimalTwo())
        assertTrue("http://x/a.png".checkImageUrl() && !"http://x/a.txt".checkImageUrl())
        assertTrue("https://a.com".checkUrl() && "http://a".checkHttpUrl() && !"ftp://a".checkHttpUrl())
        val zipped = "text".gzipCompress()
        assertEquals("text", GZIPInputStream(zipped.inputStream()).readBytes().decodeToString())
        // Compressing the string or its bytes must give identical output.
        assertArrayEquals(zipped, "text".toByteArray().gzipCompress())
        // Expects 2.67, not 2.68, for 2.675.
        assertEquals(2.67, 2.675.format(2), 0.0)
    }

    @Test
    fun compareToVersionReadsLeadingDigits() {
        assertEquals(1, "0.5.0".compareToVersion("0.4.0"))
        // Segments compare as numbers, so 2 is below 10.
        assertEquals(-1, "1.2".compareToVersion("1.10"))
        // Only the leading digits of 2-beta count, so both versions read 2 then 1.
        assertEquals(0, "2-beta.1".compareToVersion("2.1"))
        // A longer version wins even when its extra segment is 0.
        assertEquals(1, "1.0".compareToVersion("1"))
        assertEquals(-1, "1".compareToVersion("1.0"))
        // A segment with no leading digit makes the result null.
        assertNull("1.a".compareToVersion("1.0"))
    }

    @Test
    fun datesAndSplits() {
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", 0L.toGMT())
        assertEquals(86_400_000L, 86_400_000L.toGMT().gmtToLong())
        assertEquals(0L, "not a date".gmtToLong())
        assertTrue("".gmtToLong() > 0)
        assertEquals("02:05", 125_000L.toMinuteAndSecond())
        assertEquals("01:30", 5_400_000L.toHourMinute())
        // 90,061,000 ms is 1 day, 1 hour, 1 minute and 1 second; only the day is left unpadded.
        assertEquals(TimeInfo("1", "01", "01", "01"), 90_061_000L.toDayHourMinuteSecond())
        assertEquals(TimeInt(1, 1, 1, 1), 90_061_000L.toDayHourMinuteSecond2Int())
        assertEquals(1, GregorianCalendar(2024, 0, 10).time.getWeekOfYear())
    }

    @Test
    fun gmtTimeZoneCarriesTheOffsetSign() {
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"))
            assertEquals("GMT-05:00", getGmtTimeZone())
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
            assertEquals("GMT+08:00", getGmtTimeZone())
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
