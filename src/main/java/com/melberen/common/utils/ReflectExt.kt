/*
 * Reads, writes and invokes fields and methods by name through Java reflection, on an instance's
 * runtime class or, for static members, on a Class or a class-name string. The public variants use
 * getField and getMethod, which also find inherited public members. The private variants use
 * getDeclaredField and getDeclaredMethod, which see only members declared on that exact class, and
 * make them accessible first. Each Exception is caught, logged under the "default" tag and turned
 * into a null result or a silent no-op, so null can mean either a real null value or a failure.
 */
package com.melberen.common.utils

fun Any.reflectPublicField(fieldName: String): Any? {
    var value: Any? = null
    try {
        // A missing or non-public field name throws NoSuchFieldException, which is logged here,
        // and null is returned.
        value = Class.forName(javaClass.name).getField(fieldName).get(this)
    } catch (e: Exception) {
        logStackTrace("default", e)
    }
    return value
}

fun Any.reflectPrivateField(fieldName: String): Any? {
    var value: Any? = null
    try {
        // Any visibility is found, but only among fields declared on the runtime class itself, so
        // a private field from a superclass is not found and null results.
        val field = Class.forName(javaClass.name).getDeclaredField(fieldName)
        field.isAccessible = true
        value = field.get(this)
    } catch (e: Exception) {
        logStackTrace("default", e)
    }
    return value
}

fun Any.reflectPublicField(fieldName: String, value: Any?) {
    try {
        // A type mismatch, such as a String into an int field, throws IllegalArgumentException;
        // the field keeps its old value and the failure is only logged.
        Class.forName(javaClass.name).getField(fieldName).set(this, value)
    } catch (e: Exception) {
        logStackTrace("default", e)
    }
}

fun Any.reflectPrivateField(fieldName: String, value: Any?) {
    try {
        val field = Class.forName(javaClass.name).getDeclaredField(fieldName)
        field.isAccessible = true
        field.set(this, value)
    } catch (e: Exception) {
        logStackTrace("default", e)
    }
}

fun Class<*>?.reflectPublicStaticField(fieldName: String): Any? {
    var value: Any? = null
    // A null receiver returns null before any lookup, without logging.
    if (this == null) return null
    try {
        // get(null) works only for static fields; an instance field throws NullPointerException,
        // which is caught below.
        value = this.getField(fieldName).get(null)
    } catch (e: Exception) {
        logStackTrace("default", e)
    }
    return value
}

fun Class<*>?.reflectPublicStaticField(fieldName: String, value: Any?) {
    if (this == null) return
    try {
        val field = getField(fieldName)
        field.isAccessible = true
        field.set(null, value)
    } catch (e: Exception) {
        logStackTrace("default", e)
    }
}

fun Class<*>?.reflectPrivateStaticField(fieldName: String): Any? {
    var value: Any? = null
    if (this == null) return null
    try {
        val field = this.getDeclaredField(fieldName)
        field.isAccessible = true
        value = field.get(null)
    } catch (e: Exception) {
        logStackTrace("default", e)
    }
    return value
}

fun Class<*>?.reflectPrivateStaticField(fieldName: String, value: Any?) {
    if (this == null) return
    try {
        val field = this.getDeclaredField(fieldName)
        field.isAccessible = true
        field.set(null, value)
    } catch (e: Exception) {
        logStackTrace("default", e)
    }
}

fun Any.reflectPublicMethod(
    methodName: String,
    methodParamsClasses: Array<Class<*>>? = null,
    methodParams: Array<Any>? = null
): Any? {
    var resultValue: Any?
    try {
        val clazz = Class.forName(javaClass.name)
        // The zero-parameter overload is chosen when either array is null or empty. For example,
        // types [String::class.java] with null values still looks up methodName().
        resultValue = if (methodParamsClasses.isNullOrEmpty() || methodParams.isNullOrEmpty()) {
            clazz.getMethod(methodName).invoke(this)
        } else {
            // getMethod needs the exact declared parameter types, such as
            // Int::class.javaPrimitiveType for an int parameter rather than the boxed Integer
            // class. An exception thrown by the target arrives wrapped in
            // InvocationTargetException and becomes null.
            clazz.getMethod(methodName, *methodParamsClasses).invoke(
                this,
                *methodParams
            )
        }
    } catch (e: Exception) {
        logStackTrace("default", e)
        return null
    }
    return resultValue
}

fun Any.reflectPrivateMethod(
    methodName: String,
    methodParamsClasses: Array<Class<*>>? = null,
    methodParams: Array<Any>? = null
): Any? {
    var resultValue: Any?
    try {
        val clazz = Class.forName(javaClass.name)
        resultValue = if (methodParamsClasses.isNullOrEmpty() || methodParams.isNullOrEmpty()) {
            // As with fields, only methods declared on this exact class are found, not inherited
            // private ones.
            val method = clazz.getDeclaredMethod(methodName)
            method.isAccessible = true
            method.invoke(this)
        } else {
            val method = clazz.getDeclaredMethod(methodName, *methodParamsClasses)
            method.isAccessible = true
            method.invoke(this, *methodParams)
        }
    } catch (e: Exception) {
        logStackTrace("default", e)
        return null
    }
    return resultValue
}

fun String.reflectPublicStaticMethod(
    methodName: String,
    methodParamsClasses: Array<Class<*>>? = null,
    methodParams: Array<Any>? = null
): Any? {
    // An empty name returns null without logging.
    if (this.isEmpty()) {
        return null
    }
    // An unknown class name yields a null Class unlogged, which the Class overload then turns into
    // a null result.
    val clazz: Class<*>? = try {
        Class.forName(this)
    } catch (e: Exception) {
        null
    }
    return clazz.reflectPublicStaticMethod(methodName, methodParamsClasses, methodParams)
}

fun Class<*>?.reflectPublicStaticMethod(
    methodName: String,
    methodParamsClasses: Array<Class<*>>? = null,
    methodParams: Array<Any>? = null
): Any? {
    if (this == null) return null
    var resultValue: Any?
    try {
        resultValue = if (methodParamsClasses.isNullOrEmpty() || methodParams.isNullOrEmpty()) {
            this.getMethod(methodName).invoke(null)
        } else {
            this.getMethod(methodName, *methodParamsClasses).invoke(
                null,
                *methodParams
            )
        }
    } catch (e: Exception) {
        logStackTrace("default", e)
        resultValue = null
    }
    return resultValue
}

fun String.reflectPrivateStaticMethod(
    methodName: String,
    methodParamsClasses: Array<Class<*>>? = null,
    methodParams: Array<Any>? = null
): Any? {
    if (this.isEmpty()) {
        return null
    }
    val clazz: Class<*>? = try {
        Class.forName(this)
    } catch (e: Exception) {
        null
    }
    return clazz.reflectPrivateStaticMethod(methodName, methodParamsClasses, methodParams)
}

fun Class<*>?.reflectPrivateStaticMethod(
    methodName: String,
    methodParamsClasses: Array<Class<*>>? = null,
    methodParams: Array<Any>? = null
): Any? {
    if (this == null) return null
    var resultValue: Any?
    try {
        // Same overload choice as the instance variants: a null or empty array on either side
        // calls the zero-parameter method.
        resultValue = if (methodParamsClasses.isNullOrEmpty() || methodParams.isNullOrEmpty()) {
            val method = this.getDeclaredMethod(methodName)
            method.isAccessible = true
            method.invoke(null)
        } else {
            val method = this.getDeclaredMethod(methodName, *methodParamsClasses)
            method.isAccessible = true
            method.invoke(null, *methodParams)
        }
    } catch (e: Exception) {
        logStackTrace("default", e)
        resultValue = null
    }
    return resultValue
}
