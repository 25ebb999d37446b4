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
import net.belteria.ticketing.http.model.shop.SubscriptionInfoRequest

object HTTP {

    object TicketShopModule {
        // Sends the subscription info request and maps the response or any failure to a Result.
        suspend fun requestSubscriptionInfo(
            body: SubscriptionInfoRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<SubscriptionInfoRequest.Response> {
            try {
                val client = httpClient
                val response = client.post(
                    UrlHelper.concat(
                        baseUrl,
                        "Shop/SubscriptionInfo"
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<SubscriptionInfoRequest.Response>()

                // A body that decodes successfully can still carry a server-side error. Bodies
                // implementing IResponse with a non-null error become a TicketingError built from
                // its messageID and message.
                return when (response) {
                    is IResponse -> {
                        response.error?.let { error ->
                            Result.error(
                                TicketingError(error.messageID, error.message)
                            )
                        } ?: Result.success(response)
                    }

                    else -> Result.success(response)
                }

            } catch (e: SocketTimeoutException) {
                // Timeout exceptions are IOException subtypes, so these three handlers must stay
                // above the IOException handler. Otherwise a timeout would be reported as
                // NoInternetConnection instead of RequestTimeOut.
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: IOException) {
                belteriaLogger.error(e) { "Network error" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (e: JsonConvertException) {
                // Both decode failures map to InvalidResponse, so callers cannot tell malformed
                // JSON from a shape mismatch.
                belteriaLogger.error(e) { "Invalid JSON response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            }catch (e: ResponseException) {

                // HTTP client and server errors pass the raw status as the error code, e.g. a 404
                // becomes CommonError(404). Any other status becomes InternalError.
                return if (e.response.status.value in 400..599) {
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
                // Kept last so the specific handlers above take precedence. Anything else is
                // reported as InternalError with the fixed text "Unknown error".
                belteriaLogger.error(e) { "Unknown error" }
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
