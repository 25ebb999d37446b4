package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.PriceDetailOrder

/** Runs the request and maps thrown exceptions and returned response errors to a failed [Result]. */
private inline fun <reified T> Result.Companion.handleResponse(request: () -> T): Result<T> = try {
    val response = request()
    // Only IResponse types can carry an error body; any other type is always returned as success.
    val responseError = (response as? IResponse)?.error
    if (responseError == null) {
        success(response)
    } else {
        error(TicketingError(responseError.messageID, responseError.message))
    }
} catch (e: SocketTimeoutException) {
    // Ktor's timeout exceptions are IOExceptions, so these three catches must stay above the
    // IOException catch or timeouts would be reported as NoInternetConnection.
    belteriaLogger.error(e) { "Call timed out " }
    error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
} catch (e: ConnectTimeoutException) {
    belteriaLogger.error(e) { "Call failed to connect " }
    error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
} catch (e: HttpRequestTimeoutException) {
    belteriaLogger.error(e) { "Call timed out " }
    error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
} catch (e: IOException) {
    belteriaLogger.error(e) { "Call had io exception " }
    error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
} catch (e: JsonConvertException) {
    belteriaLogger.error(e) { "Call failed to parse json " }
    error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
} catch (e: SerializationException) {
    belteriaLogger.error(e) { "Call failed to parse json " }
    error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
} catch (e: ResponseException) {
    // HTTP error statuses become the CommonError code as is, so a 404 gives code 404; any other
    // status falls back to InternalError.
    if (e.response.status.value in 400..599) {
        error(CommonError(e.response.status.value, ""))
    } else {
        error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
    }
} catch (e: Throwable) {
    belteriaLogger.error(e) { "Call threw unknown exception" }
    error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
}

object HTTP {
    object TicketShopModule {
        /**
         * The block may call suspend functions because handleResponse is inline, so the lambda
         * runs in this coroutine.
         */
        suspend fun requestPriceDetailOrder(
            body: PriceDetailOrder.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<PriceDetailOrder.Response> = Result.handleResponse {
            httpClient.post(UrlHelper.concat(baseUrl, "Shop/PriceDetailOrder")) {
                contentType(ContentType.Application.Json)
                setBody(body)
                // The token is sent as an Authorization Bearer header.
                bearerAuth(accessToken)
            }.body<PriceDetailOrder.Response>()
        }
    }
}
