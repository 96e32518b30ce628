/*
 * Lets a test run code that calls System.exit without ending the JVM. A temporary SecurityManager
 * turns the exit into an exception, which is caught and reported as true. The manager is always
 * removed afterwards.
 */
package com.melberen.common

import java.security.Permission

private class ExitTrapped : SecurityException()

/** Runs [block], which is to end the process; true when it tried to exit (the exit is stopped). */
@Suppress("DEPRECATION")
fun exitsProcess(block: () -> Unit): Boolean {
    System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) = throw ExitTrapped()
    })
    return try {
        block()
        false
    } catch (_: ExitTrapped) {
        true
    } finally {
        System.setSecurityManager(null)
    }
}
