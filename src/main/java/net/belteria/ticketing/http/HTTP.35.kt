package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.http.model.shop.QuotaTicket

internal data object HTTP {

    data object TicketShopModule {

        suspend fun requestQuotaTickets(
            accessToken: String,
            baseUrl: String
        ): Result<QuotaTicket.Response> =
            handleResponse<QuotaTicket.Response> {
                val httpResponse = httpClient
                    .get(UrlHelper.concat(baseUrl, "Shop/QuotaTicket")) {
                        // The access token travels as a Bearer Authorization header.
                        bearerAuth(accessToken)
                    }.body<QuotaTicket.Response>()

                // A server-side error can be reported inside an otherwise successful response
                if (httpResponse is IResponse) {
                    val error = httpResponse.error
                    if (error != null) {
                        // Labeled return leaves only the handleResponse block, so the embedded
                        // server error becomes its result and the success below is skipped.
                        return@handleResponse Result.error(
                            TicketingError(error.messageID, error.message)
                        )
                    }
                }
                Result.success(httpResponse)
            }
    }
}
