/*
 * Prints tagged E/ and D/ lines to standard error; there is no level filter, so every call
 * evaluates its message lambda.
 */
package net.belteria.common.logger

/** Writes tagged log lines to standard error. */
class Logger(private val tag: String) {
    fun error(throwable: Throwable, message: () -> Any?) {
        // Only the throwable's toString is printed, without a stack trace.
        System.err.println("E/$tag: ${message()}: $throwable")
    }

    fun debug(message: () -> Any?) {
        System.err.println("D/$tag: ${message()}")
    }
}
