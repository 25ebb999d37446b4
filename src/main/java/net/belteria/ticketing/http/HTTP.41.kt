package net.belteria.ticketing.http

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.call.body
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlin.Result

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.homezones.DisableHomezone

object HTTP {

    object TicketShopModule {

        /**
         * Sends the homezone identifier as JSON with the access token as a bearer token.
         * Exceptions never escape: each failure comes back as Result.error.
         */
        suspend fun disableMyHomezone(
            accessToken: String,
            baseUrl: String,
            homezoneIdentifier: String,
        ): Result<DisableHomezone.Response> {

            return try {
                val urlString = UrlHelper.concat(baseUrl, "Homezones/DisableMyHomezone")

                val response = httpClient.post(urlString) {
                    contentType(ContentType.Application.Json)

                    setBody(
                        DisableHomezone.Payload(
                            homezoneIdentifier
                        )
                    )

                    bearerAuth(accessToken)
                }.body<DisableHomezone.Response>()

                // A body that parses can still carry a server error; a non-null error becomes a
                // TicketingError with its messageID and message.
                if (response is IResponse) {
                    response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: run {
                        Result.success(response)
                    }
                } else {
                    Result.success(response)
                }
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
                belteriaLogger.error(e) { "Network error" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JSON conversion failed" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization failed" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // For 4xx and 5xx responses the HTTP status itself becomes the error code, e.g.
                // 503 gives CommonError(503, "").
                if (e.response.status.value in 400..599) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }
    }
}
