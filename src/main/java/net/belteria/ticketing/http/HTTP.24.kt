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
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest

object HTTP {

    object TicketShopModule {

        // Posts the activation request and maps each failure to a logged, typed error result.
        suspend fun activateTicket(
            body: ActivateTicketRequest.Payload,
            accessToken: String,
            baseUrl: String?
        ): Result<ActivateTicketRequest.Response> {
            // Catch order matters: the timeout exceptions are IOExceptions, so their clauses must
            // come before the IOException clause. Otherwise a timeout would be reported as
            // NoInternetConnection.
            try {
                val client = httpClient
                val url = UrlHelper.concat(baseUrl, "Shop/Activation")

                return client.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<ActivateTicketRequest.Response>().let { response ->
                    val error = (response as? IResponse)?.error
                    // A response that decodes can still carry a failure. If it implements
                    // IResponse and its error is non-null, that error's messageID and message
                    // become the TicketingError.
                    when {
                        error != null -> Result.error(
                            TicketingError(
                                error.messageID,
                                error.message
                            )
                        )

                        else -> Result.success(response)
                    }
                }
            } catch (e: SocketTimeoutException) {
                // Socket, connect and request timeouts all map to the same RequestTimeOut code
                // with an empty message.
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: IOException) {
                // Any other I/O failure is reported to callers as no internet connection.
                belteriaLogger.error(e) { "I/O error" }
                return Result.error(
                    CommonError(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (e: JsonConvertException) {
                // A body that cannot be decoded into Response yields InvalidResponse rather than a
                // transport error.
                belteriaLogger.error(e) { "Invalid JSON response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization failed" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: ResponseException) {
                // Client and server errors carry their HTTP status code.
                return when (e.response.status.value) {
                    in 400..599 ->
                        Result.error(CommonError(e.response.status.value, ""))

                    else ->
                        Result.error(
                            TicketingError(
                                TicketingErrorCodes.InternalError.code, "Unknown error"
                            )
                        )
                }
            } catch (e: Throwable) {
                // This is the fallback for anything not matched above, and it always maps to
                // InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

    }

}
