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
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.homezones.Homezone

object HTTP {

    // Shop API Calls
    object TicketShopModule {
        /**
         * Posts to the shop's Homezones endpoint. Every failure is returned as Result.error, never
         * thrown.
         */
        suspend fun getMyHomezones (
            accessToken: String,
            baseUrl: String
        ): Result<List<Homezone>> {
            try {
                val url = UrlHelper.concat(baseUrl, "Homezones/GetMyHomezones")
                // The body is an empty JSON object; the bearer token is the only request-specific
                // input.
                val json = "{}"

                val response: io.ktor.client.statement.HttpResponse = httpClient.post(url) {
                    bearerAuth(accessToken)
                    contentType(ContentType.Application.Json)
                    setBody(json)
                }
                val homezones: List<Homezone> = response.call.body()
                // Responses that carry an error payload are mapped to a ticketing error
                if (homezones is IResponse) {
                    val responseError = homezones.error
                    if (responseError != null) {
                        return Result.error(TicketingError(responseError.messageID, responseError.message))
                    }
                }
                return Result.success(homezones)
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "No internet connection" }
                return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // The HTTP status becomes the error code, e.g. 404 gives CommonError(404);
                // statuses outside 400..599 map to InternalError. These are not logged.
                return if (e.response.status.value in 400..599) {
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
