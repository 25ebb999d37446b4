package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.serialization.JsonConvertException
import io.ktor.util.AttributeKey
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.util.DateTime
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.ProductListRequest

/**
 * Ticketing HTTP modules. Each request decodes its response and maps every
 * failure to an error Result.
 */
internal object HTTP {

    internal object TicketShopModule

    internal object ProductListModule {
        /**
         * Succeeds only when the decoded response has no error; otherwise that error's messageID
         * becomes the TicketingError code.
         */
        suspend fun requestProductList(fullUrl: String): Result<ProductListRequest.Response> {

            belteriaLogger.debug { "Requesting product list: $fullUrl" }

            // fullUrl must carry no query string, because "?_" and the current seconds are
            // appended to it. At 1700000000 s that gives fullUrl + "?_1700000000".
            try {
                // The current time in seconds is appended to the URL
                val response: ProductListRequest.Response =
                    httpClient.get(fullUrl + "?_" + DateTime().secondsSince1970) {
                        attributes.put(AttributeKey("disableLogging"), true)
                    }.body()
                // If error?
                response.error
                    ?.let { return Result.error(TicketingError(it.messageID, it.message)) }
                // No error return results
                return Result.success(response)
            } catch (ste: SocketTimeoutException) {
                // The timeout exception types are IOException subclasses, so these catches must
                // stay above the IOException one, or a timeout would be reported as no internet
                // connection.
                belteriaLogger.error(ste) { "Socket timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (cte: ConnectTimeoutException) {
                belteriaLogger.error(cte) { "Connect timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (rte: HttpRequestTimeoutException) {
                belteriaLogger.error(rte) { "Request timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ce: IOException) {
                belteriaLogger.error(ce) { "Connection error" }
                return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (syn: JsonConvertException) {
                // Both decoding failures map to InvalidResponse with an empty message.
                belteriaLogger.error(syn) { "Invalid JSON response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (syn: kotlinx.serialization.SerializationException) {
                belteriaLogger.error(syn) { "Response could not be deserialized" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (re: ResponseException) {
                // A 4xx or 5xx status is passed on as the CommonError code; any other status
                // becomes InternalError. Neither case is logged.
                return when (re.response.status.value) {
                    in 400..599 -> Result.error(CommonError(re.response.status.value, ""))
                    else -> Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }

}
