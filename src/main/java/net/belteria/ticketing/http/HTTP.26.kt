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
import net.belteria.ticketing.http.model.shop.CreateCiBoOrderRequest

object HTTP {
    object TicketShopModule {
        suspend fun createCiBoOrder(
            body: CreateCiBoOrderRequest.Payload?,
            accessToken: String,
            baseUrl: String?
        ): Result<CreateCiBoOrderRequest.Response> {
            try {
                val client = httpClient
                val response = client.post(
                    urlString = UrlHelper.concat(
                        baseUrl,
                        "Shop/CreateCiBoOrder"
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    // A null payload is passed on as given.
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<CreateCiBoOrderRequest.Response>()
                // An error object inside a successful response is reported as a ticketing error
                if (response is IResponse) {
                    val error = response.error
                    if (error != null) {
                        return Result.error(
                            TicketingError(
                                error.messageID,
                                error.message
                            )
                        )
                    }
                }
                return Result.success(response)
            } catch (e: SocketTimeoutException) {
                // The timeout handlers must stay ahead of the IOException handler. These
                // exceptions are IOException subclasses and would otherwise be reported as a
                // missing connection.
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
                // Any other I/O failure, such as an unreachable host or a dropped socket, is
                // reported as no internet connection.
                belteriaLogger.error(e) { "No internet connection" }
                return Result.error(
                    CommonError(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (e: JsonConvertException) {
                // A body that cannot be decoded into CreateCiBoOrderRequest.Response yields
                // InvalidResponse, whether the failure arrives as Ktor's wrapper or as a plain
                // serialization exception.
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: ResponseException) {
                // A status from 400 to 599 becomes the error code itself, so a 404 is reported as
                // a CommonError with code 404. Any other status is an internal error. This path is
                // not logged.
                return if (e.response.status.value in 400..599) {
                    Result.error(
                        CommonError(e.response.status.value, "")
                    )
                } else {
                    Result.error(
                        TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                    )
                }
            } catch (e: Throwable) {
                // Anything not matched above is logged and reported as an internal error.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

    }
}
