package com.melberen.common.utils

/**
 * 安全赋值,建议使用lambda方式使用,例如:
 *
 *     var list = mutableListOf<Int>()
 *     list.safeApply(tag = "ListTag") { aLet(it) }
 *
 * @param tag 异常日志TAG
 * @param log 异常情况是否需要打印错误信息
 * @param unsafe 不安全方法体
 * @param T 泛型
 */
inline fun <T> T.safeApply(tag: String = "default", log: Boolean = true, unsafe: (T) -> Unit): T {
    // Catches Throwable, including Errors, and always returns the receiver, so a chained call
    // continues after a failure.
    try {
        unsafe.invoke(this)
    } catch (e: Throwable) {
        if (log) {
            logStackTrace(tag, e)
        }
    }
    return this
}

/**
 * <font color='#ff6666'>***重要：此方法使用有一定注意事项，切记！***</font><br/>
 * 若使用默认参数，很容易产生异常遗漏，所以，捕捉机处默认为自动完成
 *
 * @param unsafe 不安全方法体
 * @param success 成功回调，默认为空
 * @param failed 失败回调，默认打印异常
 * @param T 泛型
 * @param R 返回值类型
 */
inline fun <T, R> T.safeLet(unsafe: ((T) -> R),success: ((R) -> Unit) = {}, failed: ((Throwable) -> Unit) = { logStackTrace("default", it) }) {
    try {
        // An exception thrown inside success is caught as well and passed to failed.
        success.invoke(unsafe.invoke(this))
    } catch (e: Throwable) {
        failed.invoke(e)
    }
}


/**
 * 安全赋值,建议使用lambda方式使用,例如:
 *
 *     var list = mutableListOf<Int>()
 *     val result = list.safeLet(tag = "ListTag") { aLet(it) }
 *
 * @param tag 异常日志TAG
 * @param log 异常情况是否需要打印错误信息
 * @param defVal 异常时的返回值
 * @param unsafe 不安全方法体
 * @param T 泛型
 * @param R 返回值类型
 */
inline fun <T, R> T.safeLet(tag: String = "default", log: Boolean = true, defVal: R, unsafe: ((T) -> R)): R {
    // Returned unchanged when unsafe throws; otherwise unsafe's own result replaces it.
    var result: R = defVal
    try {
        result = unsafe.invoke(this)
    } catch (e: Throwable) {
        if (log) {
            logStackTrace(tag, e)
        }
    }
    return result
}

/**
 * 安全赋值,建议使用lambda方式使用,例如:
 *
 *     var list = mutableListOf<Int>()
 *     val result = list.safeLetOrNull(tag = "ListTag") { aLet(it) }
 *
 * @param tag 异常日志TAG
 * @param log 异常情况是否需要打印错误信息
 * @param unsafe 不安全方法体
 * @param T 泛型
 * @param R 返回值类型
 */
inline fun <T, R> T.safeLetOrNull(tag: String = "default", log: Boolean = true, unsafe: ((T) -> R)): R? {
    // Null means either unsafe threw or it returned null; callers cannot tell which.
    var result: R? = null
    try {
        result = unsafe.invoke(this)
    } catch (e: Throwable) {
        if (log) {
            logStackTrace(tag, e)
        }
    }
    return result
}
