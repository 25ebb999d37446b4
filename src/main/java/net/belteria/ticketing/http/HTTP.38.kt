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
import net.belteria.ticketing.http.model.shop.VoucherStatusRequest

object HTTP {

    object TicketShopModule {

        /**
         * Posts [body] to the voucher status endpoint below [baseUrl], authorized by [accessToken].
         * Errors reported in the response and failures of the request are mapped to a failed result.
         */
        suspend fun requestVoucherStatus(
            body: VoucherStatusRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<VoucherStatusRequest.Response> {
            return try {
                val fullUrl = UrlHelper.concat(baseUrl, "GetVoucherStatus")

                // Deserialization happens in body(). A malformed body surfaces as
                // JsonConvertException or SerializationException and maps to InvalidResponse.
                val res: VoucherStatusRequest.Response = httpClient.post(fullUrl) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body()
                // A response carrying an error object counts as a failure even when the HTTP
                // exchange succeeded, and its messageID becomes the error code.
                if (res is IResponse) {
                    val e = res.error
                    if (e != null) {
                        Result.error(
                            TicketingError(
                                code = e.messageID,
                                message = e.message
                            )
                        )
                    } else {
                        Result.success(res)
                    }
                } else {
                    Result.success(res)
                }
            }
            catch (nse: SocketTimeoutException) {
                belteriaLogger.error(nse) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (nse: ConnectTimeoutException) {
                belteriaLogger.error(nse) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (nse: HttpRequestTimeoutException) {
                belteriaLogger.error(nse) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (nse: IOException) {
                // Reached only for I/O failures other than timeouts. The three timeout types are
                // IOException subclasses, so their catches must stay above this one or timeouts
                // would map to NoInternetConnection.
                belteriaLogger.error(nse) { "IO error" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (nse: JsonConvertException) {
                belteriaLogger.error(nse) { "Invalid JSON response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (nse: SerializationException) {
                belteriaLogger.error(nse) { "Serialization failed" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            }  catch (e: ResponseException) {
                // Client and server error statuses pass through as the error code, so a 404 gives
                // CommonError(404). Any other status falls back to InternalError.
                if (e.response.status.value in 400..599) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            }
            catch (e: Throwable) {
                // Catches anything not matched above, so this function returns a result instead of
                // throwing.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
