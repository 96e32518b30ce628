package com.melberen.common.model

/**
 * 地址信息
 */
data class AddressModel(
    val provinceName: String = "",
    val provinceCode: String = "",
    val cityName: String = "",
    val cityCode: String = "",
    val areaName: String = "",
    val areaCode: String = "",
)
