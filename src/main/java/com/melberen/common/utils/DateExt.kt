/*
 * Converts between epoch milliseconds, Date and formatted text, and splits durations into clock
 * fields. Each function builds a new SimpleDateFormat per call, so no formatter is shared between
 * threads. Local formats use Locale.CHINA and the device's default time zone. The GMT pair uses
 * Locale.US and a fixed GMT zone so that its output parses back. The duration helpers use only
 * integer division and remainder of milliseconds, so fractions of the smallest shown unit are
 * truncated, never rounded.
 */
package com.melberen.common.utils

import com.melberen.common.model.TimeInfo
import com.melberen.common.model.TimeInt

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats this epoch-millisecond value in the default time zone. An invalid pattern makes the
 * SimpleDateFormat constructor throw IllegalArgumentException, which is not caught here.
 */
fun Long.toDateTime(pattern: String) : String {
    return SimpleDateFormat(pattern, Locale.CHINA).format(Date(this))
}

/**
 * Same as the Long form, but for a Date already in hand; the pattern rules are the same.
 */
fun Date.toDateTime(pattern: String) : String {
    return SimpleDateFormat(pattern, Locale.CHINA).format(this)
}

fun Long.toGMT(): String {
    // Locale.US keeps day and month names in English whatever the device language is.
    val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
    // The zone is fixed to GMT so the text does not depend on the device's zone, and the z field
    // prints "GMT".
    sdf.timeZone = TimeZone.getTimeZone("GMT")
    return sdf.format(Date(this))
}

/**
 * Empty input yields the current time; text that fails to parse yields 0. The pattern and
 * Locale.US must match toGMT so English day and month names round-trip.
 */
fun String.gmtToLong(): Long {
    if(this.isEmpty()) {
        return System.currentTimeMillis()
    }

    val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("GMT")
    try {
        // parse reports text it cannot read by throwing ParseException, which is caught below. The
        // elvis operator only covers the nullable return type.
        return sdf.parse(this)?.time ?: 0L
    } catch (e: Exception) {
    }
    return 0L
}

/**
 * Current local time with a 24-hour clock in the default zone, for example "yyyy-MM-dd HH:mm:ss"
 * filled with digits.
 */
fun getCurrentTime(): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        .format(Date())
}

/**
 * Current local date only, with no time part, in the default zone.
 */
fun getDayTime(): String {
    return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        .format(Date())
}

/**
 * 获取明天的时间戳
 */
fun getTomorrowDateTime() : Long {
    // Calendar.getInstance starts at the current moment in the default time zone and locale.
    val currentDate = Calendar.getInstance()
    // Keeps the current time of day, so this is now plus one day in the default zone, not
    // tomorrow's midnight.
    currentDate.add(Calendar.DATE, 1)
    return currentDate.time.time
}

fun Date.getWeekOfYear(): Int {
    val calendar = Calendar.getInstance()
    // Setting Monday before assigning the time changes how WEEK_OF_YEAR is counted. The minimal
    // number of days in the first week still comes from the default locale.
    calendar.firstDayOfWeek = Calendar.MONDAY
    calendar.time = this
    // Uses WEEK_OF_YEAR less one, with weeks starting on Monday; a result of 0 is reported as week
    // 52.
    var weekNo: Int = calendar.get(Calendar.WEEK_OF_YEAR) - 1
    if (weekNo == 0) //当值为0时，则为52周
        weekNo = 52

    if (weekNo <= 0) //还是小于0的情况，则为第一周
        weekNo = 1
    return weekNo
}


/**
 * 毫秒转分钟和秒
 */
fun Long.toMinuteAndSecond(): String {
    val minuteTime = 60 * 1000L
    val minutes = this / minuteTime
    // Minutes are not capped at 60. For example, 125,000 ms gives "02:05".
    val seconds = (this % minuteTime) / 1000

    // Padding applies only below 10. Larger values print in full, so 125 minutes shows as "125".
    val minuteS = if (minutes < 10) "0$minutes" else "$minutes"
    val secondS = if (seconds < 10) "0$seconds" else "$seconds"

    return "$minuteS:$secondS"
}

/**
 * 小时和分钟
 */
fun Long.toHourMinute(): String {
    val hourTime = 60 * 60 * 1000L
    val hours = this / hourTime
    // Hours are not capped at 24. For example, 5,400,000 ms gives "01:30".
    val minutes = (this % hourTime / (60 * 1000L))

    val hoursS = if (hours < 10) "0$hours" else "$hours"
    val minuteS = if (minutes < 10) "0$minutes" else "$minutes"

    // Leftover seconds are truncated, not rounded, so 5,459,999 ms also gives "01:30".
    return "$hoursS:$minuteS"
}

/**
 * 天 小时 分钟和秒
 */
fun Long.toDayHourMinuteSecond(): TimeInfo {
    // Days are not padded. For example, 90,061,000 ms gives ("1", "01", "01", "01").
    val dayTime = 24 * 60 * 60 * 1000L
    val days = this / dayTime
    // Each field is the remainder from the larger unit divided by its own unit. The four fields
    // therefore always add back up to the whole seconds of the input.
    val hours = (this % dayTime) / (60 * 60 * 1000L)
    val minutes =
        (this % dayTime % (60 * 60 * 1000L)) / (60 * 1000L)
    val seconds =
        (this % dayTime % (60 * 60 * 1000L) % (60 * 1000L)) / 1000L

    val hoursS = if (hours < 10) "0$hours" else "$hours"
    val minuteS = if (minutes < 10) "0$minutes" else "$minutes"
    val secondS = if (seconds < 10) "0$seconds" else "$seconds"

    return TimeInfo("$days", hoursS, minuteS, secondS)
}

/**
 * Returns the same fields as toDayHourMinuteSecond, as Ints. hours, minutes and seconds are always
 * below 24 or 60. days.toInt() keeps only the low 32 bits, so it equals the day count only while
 * that count fits in an Int.
 */
fun Long.toDayHourMinuteSecond2Int(): TimeInt {
    val dayTime = 24 * 60 * 60 * 1000L
    val days = this / dayTime
    val hours = (this % dayTime) / (60 * 60 * 1000L)
    val minutes =
        (this % dayTime % (60 * 60 * 1000L)) / (60 * 1000L)
    val seconds =
        (this % dayTime % (60 * 60 * 1000L) % (60 * 1000L)) / 1000L

    // Same split as toDayHourMinuteSecond, but as unpadded numbers.
    return TimeInt(days.toInt(), hours.toInt(), minutes.toInt(), seconds.toInt())
}

/**
 * 获取gmt时区信息
 */
fun getGmtTimeZone(): String {
    // rawOffset leaves out daylight saving. Formatting the offset as a date in GMT prints it as
    // hours: +28,800,000 ms gives "GMT+08:00".
    val rawTimeZone = TimeZone.getDefault().rawOffset.toLong()
    // HH cannot carry a sign, so the sign is a literal in the pattern and the offset formatted
    // is its absolute value: -18,000,000 ms gives "GMT-05:00".
    val timeFormat = if (rawTimeZone < 0) "z-HH:mm" else "z+HH:mm"
    // Locale.US keeps the z field as the plain text "GMT".
    val format = SimpleDateFormat(timeFormat, Locale.US)
    format.timeZone = TimeZone.getTimeZone("GMT")
    return try {
        // abs makes the offset a non-negative instant so HH:mm reads its magnitude. Offsets are
        // shorter than a day, so the day part never shows. Any formatting exception yields an
        // empty string.
        format.format(Date(kotlin.math.abs(rawTimeZone)))
    } catch (e: Exception) {
        ""
    }
}
