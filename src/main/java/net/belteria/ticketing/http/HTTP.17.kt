package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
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
import net.belteria.ticketing.http.model.personalization.GetTicketEntitlementsRequest

internal object HTTP {

    object PersonalizationModule {

        /**
         * Every failure, including timeouts and undecodable bodies, is returned as an error Result
         * instead of being thrown.
         */
        suspend fun requestTicketEntitlements(fullUrl: String, accessToken: String): Result<GetTicketEntitlementsRequest.Response> = try {
            val response = httpClient.request {
                url(fullUrl)
                bearerAuth(accessToken)

                method = HttpMethod.Get
            }

            val body = response.body<GetTicketEntitlementsRequest.Response>()
            // A body that decodes can still carry an error. It then fails with the server's
            // messageID and message instead of returning the body. Bodies that are not IResponse
            // never count as errors.
            val error = (body as? IResponse)?.error
            if (error != null) {
                Result.error(TicketingError(error.messageID, error.message))
            } else Result.success(body)
        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { "Socket timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "Connect timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "Request timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: IOException) {
            // Timeouts are also IOExceptions, so their catches must stay above this one or they
            // would be reported as no internet connection.
            belteriaLogger.error(e) { "No internet connection" }
            Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
        } catch (e: JsonConvertException) {
            belteriaLogger.error(e) { "JSON conversion failed" }
            // Undecodable bodies map to InvalidResponse, whichever of the two exception types the
            // decoder raises.
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "Serialization failed" }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: ResponseException) {
            // Client and server error statuses are passed on as their status code
            if (e.response.status.value in 400..599) {
                Result.error(CommonError(e.response.status.value, ""))
            } else {
                // Statuses outside 400..599, such as a 3xx, become an internal error.
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Unknown error" }
            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }
    }
}
