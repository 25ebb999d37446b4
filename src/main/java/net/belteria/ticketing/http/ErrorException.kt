package net.belteria.ticketing.http

import net.belteria.common.error.BelteriaError

/** The Throwable that Result.error wraps around a [BelteriaError]. */
class ErrorException(val error: BelteriaError) : Exception(error.message)
