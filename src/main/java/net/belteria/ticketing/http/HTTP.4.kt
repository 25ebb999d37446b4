package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.ProductInstanceRequest

object HTTP {

    object EfaModule {

        /**
         * Fetches a product instance with GET and always returns a Result instead of throwing. A
         * decoded body that is an IResponse with its error set becomes a TicketingError carrying
         * that messageID, even though the HTTP call itself succeeded.
         */
        suspend fun requestProductInstance(url: String): Result<ProductInstanceRequest.Response> =
            runCatching {
                httpClient.request {
                    url(url)
                    method = HttpMethod.Get
                }.call.body<ProductInstanceRequest.Response>()
            }.fold(
                onSuccess = { result ->
                    (result as? IResponse)?.error?.let { error ->
                        Result.error(TicketingError(error.messageID, error.message))
                    } ?: Result.success(result)
                },
                onFailure = { error ->
                    when (error) {
                        is SocketTimeoutException -> {
                            // The three timeout branches must stay ahead of the IOException
                            // branch. A when takes the first match, so a timeout that is also an
                            // IOException would otherwise be reported as NoInternetConnection.
                            belteriaLogger.error(error) { "Socket timeout" }
                            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                        }

                        is ConnectTimeoutException -> {
                            belteriaLogger.error(error) { "Connect timeout" }
                            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                        }

                        is HttpRequestTimeoutException -> {
                            belteriaLogger.error(error) { "Request timeout" }
                            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                        }

                        is IOException -> {
                            belteriaLogger.error(error) { "Network error" }
                            Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
                        }

                        is JsonConvertException -> {
                            belteriaLogger.error(error) { "Json conversion error" }
                            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
                        }

                        is SerializationException -> {
                            belteriaLogger.error(error) { "Serialization error" }
                            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
                        }

                        is ResponseException -> {
                            // Statuses from 400 to 599 are passed on as the error code itself, so
                            // 404 becomes CommonError(404). This branch logs nothing.
                            when (error.response.status.value) {
                                in 400..599 -> Result.error(CommonError(error.response.status.value, ""))
                                else -> Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                            }
                        }

                        else -> {
                            // Any failure not matched above becomes a generic InternalError.
                            belteriaLogger.error(error) { "Unknown error" }
                            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                        }
                    }
                }
            )
    }
}
