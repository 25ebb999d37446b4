/*
 * A ticketing error with a code and a message; its library codes 2001 and 2002 sit apart from the
 * common codes 1001 and 1002.
 */
package net.belteria.ticketing.error

import net.belteria.common.error.BelteriaError

data class TicketingError(override val code: Int, override val message: String) : BelteriaError()

/** Codes outside 400..599, which are passed on as HTTP statuses. */
enum class TicketingErrorCodes(val code: Int) {
    InvalidResponse(2001),
    InternalError(2002)
}
