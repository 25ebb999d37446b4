package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.TicketDetailsRequest

// The EfaModule object inside HTTP and its ticket details request,
// which maps each failure case to an error result.
object HTTP {

    object EfaModule {
        /**
         * Every failure is caught and returned as Result.error, including a non-exception
         * Throwable. Callers get an error result instead of an exception from this call.
         */
        suspend fun requestTicketDetails(url: String): Result<TicketDetailsRequest.Response> = try {
            val call: HttpResponse = httpClient.prepareGet(url).execute()
            val response = call.body<TicketDetailsRequest.Response>()

            // A response carrying an error object is turned into a ticketing error
            val error = if (response is IResponse) response.error else null
            // An error object in a decoded body wins over the payload, and its messageID becomes
            // the error code.
            if (error != null) {
                Result.error(
                    TicketingError(
                        errorCode = error.messageID,
                        message = error.message
                    )
                )
            } else {
                Result.success(response)
            }

        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { "Socket timeout" }

            Result.error(
                CommonError(
                    errorCode = CommonErrorCodes.RequestTimeOut.code,
                    message = ""
                )
            )
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "Connect timeout" }

            Result.error(
                CommonError(
                    errorCode = CommonErrorCodes.RequestTimeOut.code,
                    message = ""
                )
            )
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "Request timeout" }

            Result.error(
                CommonError(
                    errorCode = CommonErrorCodes.RequestTimeOut.code,
                    message = ""
                )
            )
        } catch (e: IOException) {
            // Ktor's timeout exceptions are IOExceptions, so the timeout handlers above must stay
            // ahead of this one. Otherwise a timeout would be reported as NoInternetConnection
            // instead of RequestTimeOut.
            belteriaLogger.error(e) { "Network error" }

            Result.error(
                CommonError(
                    errorCode = CommonErrorCodes.NoInternetConnection.code,
                    message = ""
                )
            )
        } catch (e: JsonConvertException) {
            // Malformed JSON and a failed deserialization both map to InvalidResponse.
            belteriaLogger.error(e) { "Invalid JSON response" }

            Result.error(
                TicketingError(
                    errorCode = TicketingErrorCodes.InvalidResponse.code,
                    message = ""
                )
            )

        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "Serialization error" }

            Result.error(
                TicketingError(
                    errorCode = TicketingErrorCodes.InvalidResponse.code,
                    message = ""
                )
            )
        } catch (e: ResponseException) {
            // For 4xx and 5xx responses, the raw HTTP status (for example 404) becomes the
            // CommonError code. This branch logs nothing, unlike the others.
            if (e.response.status.value in 400..599) {
                Result.error(
                    CommonError(
                        errorCode = e.response.status.value,
                        message = ""
                    )
                )
            } else {
                // A ResponseException outside 400..599, such as a 3xx, is reported as an internal
                // error.
                Result.error(
                    TicketingError(
                        errorCode = TicketingErrorCodes.InternalError.code,
                        message = "Unknown error"
                    )
                )
            }
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Unknown error" }

            Result.error(
                TicketingError(
                    errorCode = TicketingErrorCodes.InternalError.code,
                    message = "Unknown error"
                )
            )
        }
    }

}
