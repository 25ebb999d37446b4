package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes

object HTTP {
    object PersonalizationModule {
        /**
         * Deletes a favourite product and returns the raw response body on success; every failure
         * is returned as a Result error rather than thrown.
         */
        suspend fun deleteFavouriteProduct(
            fullUrl: String,
            accessToken: String,
        ): Result<String> {
            return try {
                val response = httpClient.delete(fullUrl) {
                    bearerAuth(accessToken)
                }.body<String>()
                // A body that carries an error object is reported as a ticketing error
                val error = (response as Any as? IResponse)?.error
                if (error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(response)
                }
            } catch (error: SocketTimeoutException) {
                // This catch and the next two sit before IOException, which the timeout exceptions
                // extend; placed after it, a timeout would be reported as no internet connection.
                belteriaLogger.error(error) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (error: ConnectTimeoutException) {
                belteriaLogger.error(error) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (error: HttpRequestTimeoutException) {
                belteriaLogger.error(error) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (error: IOException) {
                belteriaLogger.error(error) { "No internet connection" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (error: JsonConvertException) {
                belteriaLogger.error(error) { "Invalid JSON response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (error: SerializationException) {
                belteriaLogger.error(error) { "Serialization failed" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (error: ResponseException) {
                // An HTTP error status is passed on as the error code, e.g. 404 becomes
                // CommonError(404); any other status falls back to InternalError.
                if (error.response.status.value in 400..599) {
                    Result.error(CommonError(error.response.status.value, ""))
                } else
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (error: Throwable) {
                // Anything not matched above ends here and becomes InternalError with the message
                // "Unknown error".
                belteriaLogger.error(error) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
