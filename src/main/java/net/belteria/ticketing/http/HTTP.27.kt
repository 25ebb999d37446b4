package net.belteria.ticketing.http

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import net.belteria.ticketing.http.model.shop.CreateOrderRequest

object HTTP {

    object TicketShopModule {

        // handleResponse maps network, parsing and API errors to a failed Result
        suspend fun createOrder(
            body: CreateOrderRequest.Payload?,
            accessToken: String,
            baseUrl: String,
        ): Result<CreateOrderRequest.Response> =
            handleResponse {
                httpClient.post(UrlHelper.concat(baseUrl, "Shop/CreateOrder")) {
                    // The JSON content type decides how the client serializes the payload and
                    // tells the shop API how to read it.
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    // Sends accessToken as an "Authorization: Bearer" header on this request only.
                    bearerAuth(accessToken)
                }
            }

    }
}
