/*
 * Network kinds: none, Wi-Fi, cellular by generation, or unknown.
 */
package com.melberen.common.utils

/**
 * 网络类型
 */
enum class NetType {
    TYPE_NULL, TYPE_WIFI, TYPE_2G, TYPE_3G, TYPE_4G, TYPE_5G, TYPE_UNKNOWN
}
