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
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.CancelSubscriptionRequest

object HTTP {

    object TicketShopModule {

        /**
         * Any failure, from the network, decoding or the server, comes back as Result.error and is
         * not thrown.
         */
        suspend fun cancelSubscription(
            body: CancelSubscriptionRequest.Payload?,
            accessToken: String,
            baseUrl: String,
        ): Result<CancelSubscriptionRequest.Response> {

            try {
                val response = httpClient.post {
                    url(UrlHelper.concat(baseUrl, "Shop/CancelSubscripton"))
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.call.body<CancelSubscriptionRequest.Response>()

                // A body that decodes cleanly can still carry an application error; when its error
                // field is set, the call fails with that messageID and message even though the
                // HTTP exchange succeeded.
                if(response is IResponse) {
                    return when (val error = response.error) {
                        null -> {
                            Result.success(response)
                        }

                        else -> {

                            Result.error(
                                TicketingError(
                                    error.messageID,
                                    error.message,
                                )
                            )
                        }
                    }
                }

                // Response types that do not implement IResponse have no error field, so any
                // decoded body counts as success.
                return Result.success(response)
            } catch (exception: SocketTimeoutException) {
                belteriaLogger.error(
                    exception
                ) { "Socket timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (exception: ConnectTimeoutException) {
                belteriaLogger.error(
                    exception
                ) { "Connect timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (exception: HttpRequestTimeoutException) {
                belteriaLogger.error(
                    exception
                ) { "Request timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (exception: IOException) {
                belteriaLogger.error(
                    exception
                ) { "Network error" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (exception: JsonConvertException) {
                belteriaLogger.error(
                    exception
                ) { "Invalid JSON response" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (exception: SerializationException) {
                belteriaLogger.error(
                    exception
                ) { "Serialization error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (exception: ResponseException) {
                // Only statuses 400 to 599 are passed on, with the HTTP status itself as the
                // CommonError code; any other status becomes a generic internal error.
                return when (exception.response.status.value) {
                    in 400..599 -> {
                        Result.error(
                            CommonError(
                                exception.response.status.value,
                                ""
                            )
                        )
                    }
                    else -> {
                        Result.error(
                            TicketingError(
                                TicketingErrorCodes.InternalError.code,
                                "Unknown error"
                            )
                        )
                    }
                }
            } catch (exception: Throwable) {
                belteriaLogger.error(
                    exception
                ) { "Unknown error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }
    }
}
