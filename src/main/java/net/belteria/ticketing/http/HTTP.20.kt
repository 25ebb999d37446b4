package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes

object HTTP {
    object PersonalizationModule {
        /**
         * Posts the ticket as JSON with a bearer token to the OData/Ticket endpoint under baseUrl.
         * Every exception is caught, so failures come back as Result.error rather than being
         * thrown.
         */
        suspend fun saveExternalProduct(
            body: PersonalizationTicket,
            baseUrl: String,
            accessToken: String,
        ): Result<PersonalizationTicket> {
            return try {
                val httpClient = getHttpClient()
                val url = UrlHelper.concat(baseUrl, "OData/Ticket")
                val response = httpClient.post {
                    url(url)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                val value = response.body<PersonalizationTicket>()
                // An HTTP success can still carry an error object; a non-null one turns the result
                // into a TicketingError with the server's messageID and message.
                val responseError = if (value is IResponse) value.error else null
                if (responseError != null) {
                    val code = responseError.messageID
                    val error = responseError.message
                    Result.error(TicketingError(code, error))
                } else {
                    Result.success(value)
                }
            } catch (e: SocketTimeoutException) {
                // The timeout types are caught ahead of IOException so that they report
                // RequestTimeOut instead of NoInternetConnection.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "Network error" }
                // Any other I/O failure is reported as no connection, with an empty message.
                Result.error((CommonError(CommonErrorCodes.NoInternetConnection.code, "")))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // Client and server errors are passed on with their HTTP status code
                if (e.response.status.value in 400..<600) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    // Statuses outside 400..599, for example a redirect, are not passed on and
                    // become an internal error.
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

    }
}
