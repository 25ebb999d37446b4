package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.TariffScopeRequest

object HTTP {

    object EfaModule {
        suspend fun requestTariffScope(
            url: String
        ): Result<TariffScopeRequest.Response> {
            return try {
                val response: TariffScopeRequest.Response = httpClient.get {
                    url(url)
                }.body()

                // A type that doesn't implement IResponse carries no error object to inspect, so
                // it is returned directly.
                if (response !is IResponse) return Result.success(
                    response
                )
                // A response without an error object counts as a success
                val error = response.error ?: return Result.success(
                    response
                )

                // The request succeeded but the body reports a failure, so the server's messageID
                // and message are forwarded as they are.
                Result.error(
                    TicketingError(
                        error.messageID,
                        error.message
                    )
                )

            } catch (e: SocketTimeoutException) {
                // Keep these timeout catches above the IOException catch. All three timeout types
                // are IOException subclasses, so they would otherwise be reported as
                // NoInternetConnection.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))

            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))

            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))

            } catch (e: IOException) {
                // Any other I/O failure is treated as lost connectivity.
                belteriaLogger.error(e) { "No internet connection" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))

            } catch (e: JsonConvertException) {
                // Both conversion and deserialization failures map to InvalidResponse.
                belteriaLogger.error(e) { "Invalid JSON response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))

            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Response could not be deserialized" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))

            } catch (e: ResponseException) {
                // A 4xx or 5xx status is passed through unchanged as the error code, so a 404
                // becomes CommonError(404). Any other status falls back to InternalError.
                if (e.response.status.value in 400..599) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }

    }

}
