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
import kotlin.Result
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.TicketTypeRequest

object HTTP {

    object EfaModule {

        /**
         * Fetches and decodes the ticket type response from the given URL, and returns every
         * failure as a Result error instead of throwing, since the last catch takes any Throwable.
         */
        suspend fun requestTicketType(url: String): Result<TicketTypeRequest.Response> = try {
            val response =
                httpClient.get {
                    url(url)
                }.body<TicketTypeRequest.Response>()

            if (response !is IResponse) {
                Result.success(response)
            } else {
                // A response carrying a server error is turned into a ticketing error
                response.error?.let {
                    // The server's messageID becomes the ticketing error code.
                    Result.error(TicketingError(it.messageID, it.message))
                } ?: Result.success(response)
            }
        } catch (ex: SocketTimeoutException) {
            belteriaLogger.error(ex) { "Error: SocketTimeoutException." }

            Result.error(
                CommonError(
                    CommonErrorCodes.RequestTimeOut.code,
                    ""
                )
            )
        } catch (ex: ConnectTimeoutException) {
            belteriaLogger.error(ex) { "Error: ConnectTimeoutException." }

            Result.error(
                CommonError(
                    CommonErrorCodes.RequestTimeOut.code,
                    ""
                )
            )
        } catch (ex: HttpRequestTimeoutException) {
            belteriaLogger.error(ex) { "Error: HttpRequestTimeoutException." }

            Result.error(
                CommonError(
                    CommonErrorCodes.RequestTimeOut.code,
                    ""
                )
            )
        } catch (ex: IOException) {
            belteriaLogger.error(ex) { "Error: IOException." }

            Result.error(
                CommonError(
                    CommonErrorCodes.NoInternetConnection.code,
                    ""
                )
            )
        } catch (ex: JsonConvertException) {
            belteriaLogger.error(ex) { "Error Serialization." }

            Result.error(
                TicketingError(
                    TicketingErrorCodes.InvalidResponse.code,
                    ""
                )
            )
        } catch (ex: SerializationException) {
            belteriaLogger.error(ex) { "Error Serialization." }

            Result.error(
                TicketingError(
                    TicketingErrorCodes.InvalidResponse.code,
                    ""
                )
            )
        } catch (ex: ResponseException) {
            // An HTTP status in 400..599 is passed on as the error code, so a 404 becomes
            // CommonError code 404. Any other status is reported as an internal error. This branch
            // is not logged.
            val statusCode = ex.response.status.value
            if (statusCode in 400..599) {
                Result.error(CommonError(ex.response.status.value, ""))
            } else {
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        } catch (ex: Throwable) {
            belteriaLogger.error(ex) { "Error: unknown error." }

            Result.error(
                TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "Unknown error"
                )
            )
        }
    }
}
