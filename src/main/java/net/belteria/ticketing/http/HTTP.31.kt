package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get

import net.belteria.ticketing.http.model.shop.PaymentInfoRequest

object HTTP {

    object TicketShopModule {

        /**
         * Fetches the customer's payment infos, parsed into PaymentInfoRequest.Response and
         * wrapped in a Result.
         */
        suspend fun requestPaymentInfo(accessToken: String, baseUrl: String): Result<PaymentInfoRequest.Response> {
            return handleResponse {
                httpClient
                    .get(UrlHelper.concat(baseUrl, "Payment/Customer/PaymentInfos")) {
                        // Ktor sends the access token in the Authorization header as "Bearer
                        // <token>".
                        bearerAuth(accessToken)
                    }
                    .body<PaymentInfoRequest.Response>()
            }
        }
    }
}
