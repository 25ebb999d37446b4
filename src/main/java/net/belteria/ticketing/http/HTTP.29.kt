package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.http.model.shop.OrderModifiedRequest
import java.io.IOException

/**
 * Holds the network requests of the Ticketing Library.
 * */
object HTTP{

    /**
     * Holds the network requests of the TicketShop-API.
     * */
    object TicketShopModule {

        /**
         * Executes a network request that fetches the changes of the orders given in the payload and
         * returns the response in a result wrapper.
         *
         * @param body containing the orders to check.
         * @param accessToken of the current user as a bearer token.
         * @param baseUrl the base URL the request path is appended to.
         *
         * @return a [Result] wrapper around the response.
         * */
        suspend fun requestOrdersModified(
            body: OrderModifiedRequest.Payload?,
            accessToken: String,
            baseUrl: String
        ) : Result<OrderModifiedRequest.Response> {
            try {
                val httpResponse: HttpResponse = httpClient.request(UrlHelper.concat(baseUrl, "Shop/OrderModified")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                    method = HttpMethod.Post
                }

                // Decoding failures here are caught below and mapped to InvalidResponse.
                val response: OrderModifiedRequest.Response = httpResponse.body()

                // A response can carry an error object even when the HTTP call succeeded; if it
                // does, the whole call fails with the server's messageID and message instead of
                // returning the body.
                val error: ResponseError? = if (response is IResponse) response.error else null
                return if (error != null) {
                    Result.error(
                        TicketingError(error.messageID, error.message)
                    )
                } else {
                    Result.success(response)
                }
            } catch (exception: SocketTimeoutException) {
                belteriaLogger.error(exception) { "Socket timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: ConnectTimeoutException) {
                belteriaLogger.error(exception) { "Connect timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: HttpRequestTimeoutException) {
                belteriaLogger.error(exception) { "Request timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: IOException) {
                // Ktor's timeout exceptions are IOException subtypes, so the three timeout catches
                // above must stay before this one; otherwise a timeout would be reported as
                // NoInternetConnection.
                belteriaLogger.error(exception) { "IO error" }
                return Result.error(
                    CommonError(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (exception: JsonConvertException) {
                belteriaLogger.error(exception) { "JSON conversion failed" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: SerializationException) {
                // Both this and the JSON conversion failure above map to the same InvalidResponse
                // code, so callers cannot tell them apart.
                belteriaLogger.error(exception) { "Serialization failed" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: ResponseException) {
                // HTTP client and server errors are passed on with their status code.
                when(exception.response.status.value) {
                    in 400..599 -> {
                        // The HTTP status itself becomes the error code, e.g. a 404 yields
                        // CommonError(404, "").
                        return Result.error(
                            CommonError(exception.response.status.value, "")
                        )
                    }
                    else -> {
                        // A ResponseException outside 400..599 (e.g. a 3xx status) has no matching
                        // common code and is reported as an internal error.
                        return Result.error(
                            TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                        )
                    }
                }
            } catch (exception: Throwable) {
                // Anything not matched above still comes back as a Result.error; this method does
                // not throw for request or decoding failures.
                belteriaLogger.error(exception) { "Unknown error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

    }

}
