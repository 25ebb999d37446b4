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
import net.belteria.ticketing.data.personalization.TicketProperty
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes

object HTTP {

    /*
     * Sends ticket properties to the server and maps the outcome to a Result.
     */
    object PersonalizationModule {

        /**
         * Posts one TicketProperty to OData/TicketProperty under baseUrl and never throws: every
         * failure ends up as a Result error.
         */
        suspend fun saveTicketProperty(
            body: TicketProperty,
            baseUrl: String,
            accessToken: String
        ): Result<TicketProperty> {
            try {
                val client = httpClient
                val response = client.post(UrlHelper.concat(baseUrl, "OData/TicketProperty")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                val result = response.call.body<TicketProperty>()
                // A decoded body can still report a failure through its error field; the server's
                // messageID becomes the error code.
                if (result is IResponse) {
                    val error = result.error
                    if (error != null) {
                        return Result.error(TicketingError(error.messageID, error.message))
                    }
                }
                return Result.success(result)
            } catch (ste: SocketTimeoutException) {
                belteriaLogger.error(ste) { "Socket timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ste: ConnectTimeoutException) {
                belteriaLogger.error(ste) { "Connect timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ste: HttpRequestTimeoutException) {
                belteriaLogger.error(ste) { "Request timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ioe: IOException) {
                belteriaLogger.error(ioe) { "Network error" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (ce: JsonConvertException) {
                belteriaLogger.error(ce) { "Could not convert response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (se: SerializationException) {
                belteriaLogger.error(se) { "Could not deserialize response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (re: ResponseException) {
                // A 4xx or 5xx status is passed through as the error code itself, for example 404
                // gives CommonError(404). Any other status becomes InternalError.
                return if (re.response.status.value in 400..599) {
                    Result.error(CommonError(re.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }

        }
    }
}
