package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import java.io.IOException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.TariffAreaRequest

object HTTP {
    object EfaModule {
        // Fetches the tariff area and maps failures to error results.
        suspend fun requestTariffArea(url: String): Result<TariffAreaRequest.Response> {
            return try {
                val response = httpClient.request(url) {
                    method = HttpMethod.Get
                }
                // The body is decoded here, so a malformed payload lands in the JSON or
                // serialization handlers below.
                response.body<TariffAreaRequest.Response>().let { response ->
                    if (response is IResponse) {
                        // A body with a non-null error fails even when the HTTP status was
                        // successful; its messageID becomes the error code.
                        response.error?.let {
                            Result.error(TicketingError(it.messageID, it.message))
                        } ?: Result.success(response)
                    } else {
                        Result.success(response)
                    }
                }
            } catch (ex: SocketTimeoutException) {
                // These timeout types are IOException subtypes, so their catches must stay ahead
                // of the IOException branch, or timeouts would be reported as no internet
                // connection.
                belteriaLogger.error(ex) { "Could not reach the server" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Failed to open a connection" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request took too long to answer" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "Could not reach the network" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "Could not serialize/deserialize the request" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Could not parse the response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // A 4xx or 5xx status is passed through as the error code, e.g. 404 gives
                // CommonError(404, ""). Any other status maps to InternalError.
                when (ex.response.status.value) {
                    in 400..599 -> {
                        Result.error(CommonError(ex.response.status.value, ""))
                    }

                    else -> {
                        Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                    }
                }
            } catch (ex: Throwable) {
                // This catch matches everything, so it has to stay last.
                belteriaLogger.error(ex) { "Unknown exception" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
