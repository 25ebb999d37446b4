package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.MunicipalityStopsRequest

object HTTP {

    object EfaModule {

        /**
         * Never throws: every outcome, including transport and parse failures, comes back as a
         * Result error.
         */
        suspend fun requestMunicipalityStops(
            url: String,
        ): Result<MunicipalityStopsRequest.Response> {
            try {
                val httpResponse: HttpResponse = HttpStatement(
                    HttpRequestBuilder().apply {
                        url(url)
                        method = HttpMethod.Get
                    },
                    httpClient,
                ).execute()
                val municipalityStopsResponse = httpResponse.body<MunicipalityStopsRequest.Response>()
                // A response that decodes but carries an error object is still a failure, reported
                // with its own message ID and text.
                if (municipalityStopsResponse is IResponse) {
                    municipalityStopsResponse.error?.let {
                        return Result.error(TicketingError(it.messageID, it.message))
                    }
                }
                return Result.success(municipalityStopsResponse)
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // A 4xx or 5xx status becomes the error code itself, for example 503 gives
                // CommonError(503); any other status becomes InternalError.
                return when (e.response.status.value) {
                    in 400..599 -> Result.error(CommonError(e.response.status.value, ""))
                    else -> Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

    }

}
