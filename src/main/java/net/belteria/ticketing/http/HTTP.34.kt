package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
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
import net.belteria.ticketing.http.model.shop.QRCodeRequest

object HTTP {

    object TicketShopModule {

        /**
         * Posts the payload as JSON with the bearer token and maps every outcome, success or
         * failure, into a Result instead of throwing.
         */
        suspend fun requestQRCode(
            body: QRCodeRequest.Payload,
            accessToken: String,
            baseUrl: String,
        ): Result<QRCodeRequest.Response> {
            return try {
                val response = httpClient.post(
                    urlString = UrlHelper.concat(baseUrl, "Shop/QRCode"),
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<QRCodeRequest.Response>()

                // A response carrying an error object is mapped to a ticketing error
                if (response is IResponse) {
                    val error = response.error
                    // A null error object means success; otherwise the server's messageID becomes
                    // the TicketingError code.
                    if (error == null) {
                        Result.success(response)
                    } else {
                        Result.error(
                            TicketingError(
                                error.messageID,
                                error.message
                            )
                        )
                    }
                } else {
                    // Response types that do not implement IResponse carry no error object, so
                    // they always count as success.
                    Result.success(response)
                }
            } catch (ex: SocketTimeoutException) {
                belteriaLogger.error(ex) { "requestQRCode: SocketTimeoutException" }
                Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "requestQRCode: ConnectTimeoutException" }
                Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "requestQRCode: HttpRequestTimeoutException" }
                Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "requestQRCode: IOException" }
                Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )

            } catch (ex: JsonConvertException) {
                // Both parse failures map to InvalidResponse, so a malformed body is told apart
                // from a network failure.
                belteriaLogger.error(ex) { "requestQRCode: JsonConvertException" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "requestQRCode: SerializationException" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (ex: ResponseException) {
                // A status of 400 to 599 is passed on unchanged as the CommonError code, so a 404
                // reply yields code 404; any other status becomes an internal error.
                when (ex.response.status.value) {
                    in 400..599 -> Result.error(
                        CommonError(
                            ex.response.status.value,
                            ""
                        )
                    )

                    else -> Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (ex: Throwable) {
                // The catch-all keeps this function from throwing to callers.
                belteriaLogger.error(ex) { "requestQRCode: Failed with unknown Error" }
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
