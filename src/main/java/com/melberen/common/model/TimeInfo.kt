/*
 * Holds a time broken into day, hour, minute and second text values, with no format enforced.
 */
package com.melberen.common.model

data class TimeInfo(
    val day: String,
    val hours: String,
    val minutes: String,
    val seconds: String,
)
