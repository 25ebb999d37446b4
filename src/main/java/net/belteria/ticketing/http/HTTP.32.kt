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
import net.belteria.ticketing.http.model.shop.PdfInvoiceRequest

object HTTP {

    object TicketShopModule {

        /**
         * Posts the payload to "Pdfconverter/Invoice" under baseUrl and turns every outcome into a
         * Result, so callers never see an exception from here.
         */
        suspend fun requestPdfInvoice(
            body: PdfInvoiceRequest.Payload,
            accessToken: String,
            baseUrl: String,
        ): Result<PdfInvoiceRequest.Response> {
            try {
                val handleResponse = httpClient.post(
                    UrlHelper.concat(
                        baseUrl,
                        "Pdfconverter/Invoice"
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<PdfInvoiceRequest.Response>()
                // A response that parsed fine can still carry a server-side error, so IResponse
                // bodies are checked before being reported as success.
                return when (handleResponse) {
                    is IResponse -> {
                        val error = handleResponse.error
                        if (error == null) {
                            Result.success(handleResponse)
                        } else {
                            // The server's messageID becomes the error code, with its message
                            // passed along.
                            Result.error(
                                TicketingError(
                                    error.messageID,
                                    error.message
                                )
                            )
                        }
                    }

                    else -> Result.success(handleResponse)
                }
            } catch (e: SocketTimeoutException) {
                // The three timeout catches must stay ahead of the IOException catch, since Ktor's
                // timeout exceptions are IOException subclasses and would otherwise be reported as
                // NoInternetConnection.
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
                // Any other I/O failure is reported as no connection, not as a timeout.
                belteriaLogger.error(e) { "I/O error" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (e: JsonConvertException) {
                // A body that cannot be converted into PdfInvoiceRequest.Response is reported as
                // InvalidResponse, the same as a SerializationException.
                belteriaLogger.error(e) { "JSON conversion error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (e: ResponseException) {
                // A 4xx or 5xx status is passed through as the error code. Any other status
                // becomes InternalError.
                return if (e.response.status.value in 400..599) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    ))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "Unknown error"
                ))
            }
        }
    }
}
