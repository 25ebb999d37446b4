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
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.MunicipalityRequest
import java.io.IOException

object HTTP {

    object EfaModule {

        /**
         * Fetches municipalities from url with a GET and never throws: every failure is returned
         * as a Result.error whose code tells timeout, connection, parse and HTTP status failures
         * apart.
         */
        suspend fun requestMunicipalities(url: String): Result<MunicipalityRequest.Response> {
            return try {
                val httpResponse = httpClient.request(url) { method = HttpMethod.Get }
                val response = httpResponse.body<MunicipalityRequest.Response>()
                // A response carrying an error is reported as a failure
                val error = (response as? IResponse)?.error
                if (error != null) {
                    // The server's messageID becomes the error code, unlike the other branches,
                    // which use local codes.
                    return Result.error(TicketingError(error.messageID, error.message))
                }
                Result.success(response)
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
                belteriaLogger.error(e) { "I/O error" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JSON conversion error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // A 4xx or 5xx status is passed on as the error code itself, for example 404
                // becomes CommonError(404); any other status becomes InternalError.
                if (e.response.status.value in 400..599) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }

}
