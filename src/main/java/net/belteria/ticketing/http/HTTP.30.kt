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
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request

object HTTP {
    object TicketShopModule {
        suspend fun requestListOrdersV2(body: ListOrdersV2Request.Payload, accessToken: String, baseUrl: String?): Result<ListOrdersV2Request.Response> {
            try {
                val response: ListOrdersV2Request.Response =
                    httpClient.post(UrlHelper.concat(baseUrl, "Shop/ListOrdersV2")) {
                        contentType(ContentType.Application.Json)
                        setBody(body)

                        bearerAuth(accessToken)
                    }.body()

                // A body that parses but carries an error object becomes a failure that keeps the
                // server's messageID and message.
                if (response is IResponse) {
                    response.error?.let {
                        return Result.error(TicketingError(it.messageID, it.message))
                    }
                }
                return Result.success(response)
            } catch (ex: SocketTimeoutException) {
                // The logged stack trace is taken here at the catch site, while ex itself is
                // passed as the cause.
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            }
            catch(ex: HttpRequestTimeoutException){
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            }
            catch (ex: IOException) {
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // Client and server error statuses are passed on as their status code
                return if (ex.response.status.value in 400..599) {
                    Result.error(CommonError(ex.response.status.value, ""))
                } else
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (ex: Throwable) {
                // Every other failure reaches the caller as a Result error, never as a thrown
                // exception.
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
