package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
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
import net.belteria.ticketing.http.model.gis.GisWFSRequest

class HTTP {

    object GisModule {

        // Posts the body as plain text and maps any failure to a common or ticketing error.
        suspend fun requestGisMapObjects(
            body: String,
            fullUrl: String
        ): Result<GisWFSRequest.Response> {
            // The timeout catches must stay ahead of the IOException catch. All three timeout
            // exceptions are IOException subtypes, so moving them below it would report timeouts
            // as no internet connection.
            return try {
                val response = httpClient.post(fullUrl) {
                    this.contentType(ContentType.Text.Plain)
                    this.setBody(body)
                }.body<GisWFSRequest.Response>()
                // A successfully decoded response can still carry an error payload. If the type
                // does not implement IResponse, the safe cast gives null and the response counts
                // as success.
                val error = (response as? IResponse)?.error
                if (error != null) {
                    Result.error(TicketingError(error.messageID, error.message))
                } else {
                    Result.success(response)
                }
            } catch (ex: SocketTimeoutException) {
                belteriaLogger.error(ex) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "No internet connection" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // Only 4xx and 5xx statuses are passed on, using the HTTP status as the error
                // code. Any other status becomes an internal error. Unlike the other branches,
                // this one logs nothing.
                when (ex.response.status.value) {
                    in 400..599 -> Result.error(CommonError(ex.response.status.value, ""))
                    else -> Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (ex: Throwable) {
                // This catch-all means the function returns an error result instead of throwing.
                belteriaLogger.error(ex) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
