package com.melberen.common.model

/**
 * 位置信息
 */
data class LocationInfo(
    val addressModel: AddressModel,
    val gpsInfo: GpsInfo,
    val address: String = "",
    val countryName: String = "",
    val updateTime: Long
)
