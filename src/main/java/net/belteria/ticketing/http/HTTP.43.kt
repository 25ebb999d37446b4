package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.homezones.Homezone

// TicketShopModule fetches the homezone list and turns every failure into an error result.
object HTTP {

    object TicketShopModule {

        /**
         * Never throws for a failure raised inside the try: each caught exception becomes a
         * Result.error carrying a code, so callers branch on the code, not on exceptions.
         */
        suspend fun getHomezoneList(
            accessToken: String,
            baseUrl: String
        ): Result<List<Homezone>> {

            try {
                val urlStr = UrlHelper.concat(
                    baseUrl = baseUrl,
                    endPoint = "Homezones/GetHomezoneList"
                )

                val response: HttpResponse = getHttpClient().request(urlStr) {
                    bearerAuth(accessToken)
                    method = HttpMethod.Get
                }

                val responseBody: List<Homezone> = response.body()
                // When the decoded body carries an error, that error's id and text become the
                // result instead of the list.
                if (responseBody is IResponse) {
                    responseBody.error?.let {
                        return Result.error(
                            TicketingError(
                                messageCode = it.messageID,
                                message = it.message
                            )
                        )
                    }
                }
                return Result.success(responseBody)
            } catch (exception: SocketTimeoutException) {
                belteriaLogger.error(exception) { "SocketTimeoutException: ${exception.message}" }
                return Result.error(
                    CommonError(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        message = ""
                    )
                )
            } catch (exception: ConnectTimeoutException) {
                belteriaLogger.error(exception) { "ConnectTimeoutException: ${exception.message}" }
                return Result.error(
                    CommonError(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        message = ""
                    )
                )
            } catch (exception: HttpRequestTimeoutException) {
                belteriaLogger.error(exception) { "HttpRequestTimeoutException: ${exception.message}" }
                return Result.error(
                    CommonError(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        message = ""
                    )
                )
            } catch (exception: IOException) {
                // No internet ???
                belteriaLogger.error(exception) { "IOException: ${exception.message}" }
                return Result.error(
                    CommonError(
                        code = CommonErrorCodes.NoInternetConnection.code,
                        message = ""
                    )
                )
            } catch (exception: JsonConvertException) {
                belteriaLogger.error(exception) { "JsonConvertException: ${exception.message}" }
                return Result.error(
                    TicketingError(
                        messageCode = TicketingErrorCodes.InvalidResponse.code,
                        message = ""
                    )
                )
            } catch (exception: SerializationException) {
                belteriaLogger.error(exception) { "SerializationException: ${exception.message}" }
                return Result.error(
                    TicketingError(
                        messageCode = TicketingErrorCodes.InvalidResponse.code,
                        message = ""
                    )
                )
            } catch (exception: ResponseException) {
                // 400 - 599 HTTP error status
                if (exception.response.status.value in 400..599) {
                    return Result.error(
                        CommonError(
                            code = exception.response.status.value,
                            message = ""
                        )
                    )
                } else {
                    return Result.error(
                        TicketingError(
                            messageCode = TicketingErrorCodes.InternalError.code,
                            message = "Unknown error"
                        )
                    )
                }
            } catch (exception: Throwable) {
                // Other unspecified exception
                belteriaLogger.error(exception) { "Other unspecified exception: ${exception.message}" }
                return Result.error(
                    TicketingError(
                        messageCode = TicketingErrorCodes.InternalError.code,
                        message = "Unknown error"
                    )
                )
            }
        }
    }
}
