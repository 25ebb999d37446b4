package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.StopTariffRequest

internal object HTTP {

    object EfaModule {

        // EFA: stopTariff
        suspend fun requestStopTariff(url: String): Result<StopTariffRequest.Response> =
            try {
                val response = httpClient.get {
                    url(url)
                }
                val res = response.body<StopTariffRequest.Response>()
                // A body that parses can still carry an error. When the response type implements
                // IResponse and its error is set, the call fails with that messageID and message
                // instead of returning the body.
                if (res is IResponse) {
                    res.error?.let {
                        val errorState =
                            TicketingError(it.messageID, it.message)
                        Result.error(errorState)
                    } ?: Result.success(res)
                } else {
                    Result.success(res)
                }
            } catch (e: SocketTimeoutException) {
                // Ktor's timeout exceptions are IOExceptions on the JVM, so these handlers must
                // stay ahead of the IOException catch, or timeouts would be reported as no
                // connection.
                belteriaLogger.error(e) { "Request Timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Request Timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request Timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // If there is no internet connection
                belteriaLogger.error(e) { "No Internet Connection" }
                Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (e: JsonConvertException) {
                // Both conversion failures map to InvalidResponse, whichever layer raised them.
                belteriaLogger.error(e) { "Invalid Response" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Invalid Response" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (e: ResponseException) {
                // HTTP error statuses pass through as the error code, so a 404 becomes
                // CommonError(404, ""). Any other status maps to InternalError.
                if (e.response.status.value in 400..599) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (e: Throwable) {
                // Anything not matched above becomes InternalError, so failures come back as a
                // Result rather than as an exception.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }

    }
}
