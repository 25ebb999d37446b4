/*
 * Base type of the errors a failed call reports, each holding a code and a message.
 */
package net.belteria.common.error

/**
 * An error handed to the caller inside a failed Result. [code] is an error code of the library or
 * an HTTP status.
 */
abstract class BelteriaError {
    abstract val code: Int
    abstract val message: String
}
