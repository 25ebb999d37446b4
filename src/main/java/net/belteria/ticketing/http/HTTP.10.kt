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
import net.belteria.ticketing.http.model.efa.TicketProductRequest

object HTTP {

    object EfaModule {

        /**
         * Every failure, including one thrown while reading the body, is returned as Result.error,
         * so callers never need a try block.
         */
        suspend fun requestTicketProduct(url: String): Result<TicketProductRequest.Response> {
            try {
                val response = httpClient.get {
                    url(url)
                }

                val responseBody = response.body<TicketProductRequest.Response>()
                // Only bodies implementing IResponse are checked: an error object in them turns an
                // otherwise successful reply into a TicketingError carrying the server's messageID
                // and message.
                if (responseBody is IResponse) {
                    responseBody.error?.let { error ->
                        return Result.error(TicketingError(error.messageID, error.message))
                    }
                }
                return Result.success(responseBody)

            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout exception" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connection timeout exception" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timeout exception" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "No Internet Connection" }
                return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Wrong JSON serialisation" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Wrong serialisation" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // A 400–599 status becomes the error code itself, so 404 gives CommonError(404,
                // ""). Any other status maps to InternalError.
                return if ((400 until 600).contains(e.response.status.value)) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

    }
}
