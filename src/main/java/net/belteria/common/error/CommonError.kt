/*
 * A general error holding a code and a message, with the library codes 1001 and 1002.
 */
package net.belteria.common.error

data class CommonError(override val code: Int, override val message: String) : BelteriaError()

/** Codes outside 400..599, which are passed on as HTTP statuses. */
enum class CommonErrorCodes(val code: Int) {
    RequestTimeOut(1001),
    NoInternetConnection(1002)
}
