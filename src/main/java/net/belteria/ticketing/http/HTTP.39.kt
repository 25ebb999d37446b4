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
import net.belteria.ticketing.http.model.shop.CheckDeleteDependencies

object HTTP {

    object TicketShopModule  {
        /**
         * Posts to Customer/CheckDeleteDependencies with the bearer token and reports every
         * outcome through the returned Result.
         */
        suspend fun requestCheckDeleteDependencies(
            accessToken: String,
            baseUrl: String,
        ): Result<CheckDeleteDependencies.Response> {
            return try {
                val url = UrlHelper.concat(
                    baseUrl,
                    "Customer/CheckDeleteDependencies"
                )

                val response = httpClient.post(url) {
                    contentType(ContentType.Application.Json)
                    // The call takes no parameters; an empty JSON object keeps the body valid JSON
                    // for the declared content type.
                    setBody("{}")
                    bearerAuth(accessToken)
                }.body<CheckDeleteDependencies.Response>()

                // check if response carries an error (smth went wrong on the server side)
                if (response is IResponse<*>) {
                    // An error object in the body means failure even when the request succeeded;
                    // the server's messageID and message are passed on as they are.
                    response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (err: Throwable) {
                return handleError(err)
            }
        }

        // maps a failed request to an error result
        private fun <T> handleError(err: Throwable): Result<T> {
            // The three timeout branches must stay above IOException, because these timeout types
            // are IOExceptions and would otherwise be reported as NoInternetConnection.
            return when (err) {
                is SocketTimeoutException -> {
                    belteriaLogger.error(err) { "Socket timeout" }
                    Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                }
                is ConnectTimeoutException -> {
                    belteriaLogger.error(err) { "Connect timeout" }
                    Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                }
                is HttpRequestTimeoutException -> {
                    belteriaLogger.error(err) { "Request timeout" }
                    Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                }
                is IOException -> {
                    belteriaLogger.error(err) { "IO error" }
                    Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
                }
                is JsonConvertException -> {
                    belteriaLogger.error(err) { "Json convert error" }
                    Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
                }
                is SerializationException -> {
                    belteriaLogger.error(err) { "Serialization error" }
                    Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
                }
                is ResponseException -> {
                    // For a 4xx or 5xx status, the HTTP status itself becomes the error code, e.g.
                    // 404 gives CommonError(404). Any other status is reported as InternalError.
                    // This branch does not log.
                    if (err.response.status.value in 400..599) {
                        Result.error(CommonError(err.response.status.value, ""))
                    } else {
                        Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                    }
                }
                else -> {
                    belteriaLogger.error(err) { "Unknown error" }
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            }
        }
    }


}
