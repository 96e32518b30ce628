/*
 * Log levels listed in increasing severity, from verbose to error.
 */
package com.melberen.common.utils

/**
 * 日志级别
 */
enum class LogType {
    LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR
}
