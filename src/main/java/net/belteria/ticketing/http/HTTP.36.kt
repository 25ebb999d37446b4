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
import net.belteria.ticketing.http.model.shop.SubscriptionContractEndRequest

internal object HTTP {

    internal object TicketShopModule {

        // Posts the subscription contract end payload and maps every failure to an error result.
        suspend fun requestSubscriptionContractEnd(
            body: SubscriptionContractEndRequest.Payload,
            accessToken: String,
            baseUrl: String,
        ): Result<SubscriptionContractEndRequest.Response> {
            try {
                val httpClient = getHttpClient()

                val response = httpClient.post(UrlHelper.concat(baseUrl, "Shop/SubscriptionContractEnd")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<SubscriptionContractEndRequest.Response>()

                // A successful HTTP exchange can still carry an error in the body. When the
                // response has an error, its messageID becomes the TicketingError code instead of
                // a success.
                if (response is IResponse) {
                    val error = response.error
                    if (error != null) {
                        return Result.error(TicketingError(error.messageID, error.message))
                    }
                }
                return Result.success(response)
            } catch (e: SocketTimeoutException) {
                getBelteriaLogger().error(e) { "Socket timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: ConnectTimeoutException) {
                getBelteriaLogger().error(e) { "Connect timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: HttpRequestTimeoutException) {
                getBelteriaLogger().error(e) { "Request timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: IOException) {
                getBelteriaLogger().error(e) { "IO error" }
                return Result.error(
                    CommonError(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (e: JsonConvertException) {
                getBelteriaLogger().error(e) { "Invalid JSON response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: SerializationException) {
                getBelteriaLogger().error(e) { "Serialization error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: ResponseException) {
                // The HTTP status becomes the error code as is. For example, 404 yields
                // CommonError(404, ""), while a status outside 400..599 becomes InternalError.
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
                getBelteriaLogger().error(e) { "Unknown error" }
                // unknown exception occured
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

    }

}
