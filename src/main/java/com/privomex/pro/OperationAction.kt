package com.privomex.pro

/**
 * Wraps a String-producing action so suspending code can call it through run.
 */
internal class OperationAction(private val action: () -> String) {
    suspend fun run(): String = action()
}
