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
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.CreateOrderRequest

object HTTP {

    object TicketShopModule {

        // Posts an order result to the shop and maps failures to error results.
        suspend fun createOrderResult(
            body: CreateOrderResultPayload,
            accessToken: String,
            baseUrl: String
        ): Result<CreateOrderRequest.Response> {

            return try {
                val client = getHttpClient()

                val response = client.post(
                    UrlHelper.concat(baseUrl, "Shop/CreatOrderResult")
                ) {
                    // The JSON content type is set before setBody, so the payload is serialized as
                    // JSON.
                    contentType(ContentType.Application.Json)

                    setBody(body)


                    bearerAuth(accessToken)
                }
                 response.body<CreateOrderRequest.Response>().let {  res ->

                       if (res is IResponse) {
                           // A body carrying an error object becomes a failure even though the
                           // HTTP call itself succeeded; the server's messageID and message are
                           // passed through unchanged.
                           res.error?.let { error ->
                                return Result.error(
                                    TicketingError(
                                        error.messageID,
                                        error.message)
                                )
                            }
                       }

                    return  Result.success(res)

                }
            } catch (e: SocketTimeoutException) {
                getBelteriaLogger().error(e) { "Socket TimeOut" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                getBelteriaLogger().error(e) { "Socket TimeOut" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                getBelteriaLogger().error(e) { "HttpRequest Timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: java.io.IOException) {
                getBelteriaLogger().error(e) { "java.io.IOException, NoInternetConnection" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                getBelteriaLogger().error(e) { "JsonConvertException, InvalidResponse" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: kotlinx.serialization.SerializationException) {
                getBelteriaLogger().error(e) { "SerializationException, InvalidResponse" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: io.ktor.client.plugins.ResponseException) {
                // A 400–599 status becomes a CommonError whose code is the HTTP status itself,
                // e.g. 404 gives code 404; any other status falls back to InternalError.
                when (e.response.status.value) {
                    in 400..599 -> {
                        Result.error(
                            CommonError(
                                e.response.status.value,
                                ""
                            )
                        )
                    }

                    else -> {
                       Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                    }
                }

            } catch (e: Throwable) {
                getBelteriaLogger().error(e) { "InternalError" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }

}
