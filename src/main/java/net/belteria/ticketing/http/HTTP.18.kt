package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.personalization.GetTicketEntitlementsRequest

internal object HTTP {

    object PersonalizationModule {
        suspend fun requestTicketPermissions(
            baseUrl: String,
            accessToken: String
        ): Result<GetTicketEntitlementsRequest.Response> {

            try {
                val endpoint = "/OData/TicketEntitlement"
                val selectFields = "ID,UserID,Created,Annotation,EligibleUntil,EligibleFrom,Approved,Usage,Status"
                // The escaped dollar signs produce the literal OData query options $expand and
                // $select, so the related Ticket is returned with the listed fields.
                val url = UrlHelper.concat(baseUrl, "$endpoint/?\$expand=Ticket&\$select=$selectFields")

                val response: GetTicketEntitlementsRequest.Response = httpClient.get(url) {
                    bearerAuth(accessToken)
                }.body()

                // A successfully parsed body can still carry an error. This is checked only when
                // the response type implements IResponse.
                val error = (response as? IResponse)?.error
                if (error != null) {
                    val belteriaError = TicketingError(
                        error.messageID,
                        error.message
                    )
                    return Result.error(belteriaError)
                }

                return Result.success(response)
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "SocketTimeoutException: HTTP request timeout" }
                val belteriaError = CommonError(
                    CommonErrorCodes.RequestTimeOut.code,
                    ""
                )
                return Result.error(belteriaError)
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "ConnectTimeoutException: HTTP request timeout" }
                val belteriaError = CommonError(
                    CommonErrorCodes.RequestTimeOut.code,
                    ""
                )
                return Result.error(belteriaError)
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "HttpRequestTimeoutException: HTTP request timeout" }
                val belteriaError = CommonError(
                    CommonErrorCodes.RequestTimeOut.code,
                    ""
                )
                return Result.error(belteriaError)
            } catch (e: IOException) {
                belteriaLogger.error(e) { "IOException: Error calling HTTP" }
                val belteriaError = CommonError(
                    CommonErrorCodes.NoInternetConnection.code,
                    ""
                )
                return Result.error(belteriaError)
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JsonConvertException: Failed to parse message" }
                val belteriaError = TicketingError(
                    TicketingErrorCodes.InvalidResponse.code,
                    ""
                )
                return Result.error(belteriaError)
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "SerializationException: Failed to parse message" }
                val belteriaError = TicketingError(
                    TicketingErrorCodes.InvalidResponse.code,
                    ""
                )
                return Result.error(belteriaError)
            } catch (e: ResponseException) {
                // The HTTP status itself becomes the error code, so a 404 gives CommonError(404).
                // Codes outside 400..599 fall back to InternalError.
                if (e.response.status.value in 400..599) {
                    val error = CommonError(
                        e.response.status.value,
                        ""
                    )
                    return Result.error(error)
                } else {
                    val error = TicketingError(
                        code = TicketingErrorCodes.InternalError.code,
                        message = "Unknown error"
                    )
                    return Result.error(error)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Error calling HTTP" }
                val error = TicketingError(
                    code = TicketingErrorCodes.InternalError.code,
                    message = "Unknown error"
                )
                return Result.error(error)
            }
        }
    }
}
