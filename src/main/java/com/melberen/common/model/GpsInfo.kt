package com.melberen.common.model

/**
 * GPS信息
 */
data class GpsInfo(
    val longitude: Double,
    val latitude: Double,
    val altitude: Double,
    val speed: Float,
    val bearing: Float,
)
