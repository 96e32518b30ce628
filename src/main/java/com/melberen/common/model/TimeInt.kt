/*
 * Holds a time broken into day, hour, minute and second integer values, with no range checks.
 */
package com.melberen.common.model

data class TimeInt(
    val day: Int,
    val hours: Int,
    val minutes: Int,
    val seconds: Int,
)
