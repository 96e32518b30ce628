/*
 * Names the three request environments a caller can select.
 */
package com.melberen.common.model

/**
 * 请求环境
 */
enum class EnvironmentType {
    PRODUCT, DEVELOP, TEST
}
