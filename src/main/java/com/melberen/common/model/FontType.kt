/*
 * Three app text-size settings, listed from smallest to largest.
 */
package com.melberen.common.model

/**
 * 应用文字大小
 */
enum class FontType {
    SMALL, STANDARD, LARGE
}
