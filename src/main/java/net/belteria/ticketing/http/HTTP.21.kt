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

import kotlin.Result

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes

object HTTP {

    object PersonalizationModule {

        suspend fun saveFavouriteProduct(
            body: PersonalizationTicket,
            baseUrl: String,
            accessToken: String
        ): Result<PersonalizationTicket> {
            return try {
                val client = httpClient
                val url = UrlHelper.concat(
                    baseUrl,
                    "OData/Ticket"
                )

                val response = client.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<PersonalizationTicket>()

                // A decoded body can still carry a server-side error. When the body implements
                // IResponse and its error is set, that error's messageID and message become the
                // failure instead of a success.
                if (response is IResponse && response.error != null) {
                    Result.error(TicketingError(response.error!!.messageID, response.error!!.message))
                } else {
                    Result.success(response)
                }
            } catch (e: SocketTimeoutException) {
                // The three timeout clauses must stay above the IOException clause. Ktor's timeout
                // exceptions are IOException subtypes, so reordering would report timeouts as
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
                belteriaLogger.error(e) { "IO error" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JSON conversion error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) { // 4xx and 5xx status codes
                if (e.response.status.value in 400..599)
                    Result.error(CommonError(e.response.status.value, ""))
                else
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
