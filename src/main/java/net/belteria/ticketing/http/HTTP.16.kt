package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import java.io.IOException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.personalization.GetFavouriteProductsRequest

// Holds the suspend request that fetches saved external products for the
// personalization module and turns its responses and failures into Result values.
object HTTP {

    object PersonalizationModule {
        suspend fun requestSavedExternalProducts(
            baseUrl: String,
            accessToken: String
        ) : Result<GetFavouriteProductsRequest.Response> {
            try {

                // The backslashes keep Kotlin from reading $expand and the other options as string
                // templates. The query asks for ticket properties and a total count, only Usage 2,
                // newest first, starting at the first entry.
                val url = UrlHelper.concat(baseUrl, "OData/Ticket/?\$expand=TicketProperty&\$count=true&\$filter=(Usage eq 2)&\$orderby=Created desc&\$skip=0")
                val response: HttpResponse = httpClient.get {
                    url(url)
                    bearerAuth(accessToken)
                }

                // A body that cannot be decoded throws here and is reported as InvalidResponse.
                val result = response.body<GetFavouriteProductsRequest.Response>()
                when (result) {
                    is IResponse -> {
                        // An error in the payload wins even when the HTTP call succeeded: its
                        // messageID becomes the error code and its message the user message.
                        // Without an error the decoded response is returned.
                        return result.error?.let {
                            Result.error(TicketingError(
                                code = it.messageID,
                                userMessage = it.message
                            ))
                        } ?: Result.success(result)
                    }
                    else -> return Result.success(result)
                }

            } catch (se: SocketTimeoutException) {
                // Ktor's timeout exceptions are IOExceptions, so these three catches must stay
                // above the IOException catch, or timeouts would be reported as no internet
                // connection.
                belteriaLogger.error(se) { "Socket timeout" }
                return Result.error(CommonError(
                    code = CommonErrorCodes.RequestTimeOut.code,
                    userMessage = ""
                ))
            } catch (cte: ConnectTimeoutException) {
                belteriaLogger.error(cte) { "Connect timeout" }
                return Result.error(CommonError(
                    code = CommonErrorCodes.RequestTimeOut.code,
                    userMessage = ""
                ))
            } catch (re: HttpRequestTimeoutException) {
                belteriaLogger.error(re) { "Request timeout" }
                return Result.error(CommonError(
                    code = CommonErrorCodes.RequestTimeOut.code,
                    userMessage = ""
                ))
            } catch (ioex: IOException) {
                belteriaLogger.error(ioex) { "IO error" }
                return Result.error(CommonError(
                    code = CommonErrorCodes.NoInternetConnection.code,
                    userMessage = ""
                ))
            } catch (jsonCEx: JsonConvertException) {
                belteriaLogger.error(jsonCEx) { "Json conversion error" }
                return Result.error(TicketingError(
                    code = TicketingErrorCodes.InvalidResponse.code,
                    userMessage = ""
                ))
            } catch (seErr: SerializationException) {
                belteriaLogger.error(seErr) { "Serialization error" }
                return Result.error(TicketingError(
                    code = TicketingErrorCodes.InvalidResponse.code,
                    userMessage = ""
                ))
            } catch (re: ResponseException) {
                // Client and server error statuses are passed through as the error code, so a 404
                // becomes code 404. Any other status falls back to the internal error.
                if (re.response.status.value in 400..599) {
                    return Result.error(CommonError(
                        code = re.response.status.value,
                        userMessage = ""
                    ))
                } else {
                    return Result.error(TicketingError(
                        code = TicketingErrorCodes.InternalError.code,
                        userMessage = "Unknown error"
                    ))
                }
            } catch (ex: Throwable) {
                // This is the last catch, so anything not matched above becomes an internal error.
                belteriaLogger.error(ex) { "Unknown error" }
                return Result.error(TicketingError(
                    code = TicketingErrorCodes.InternalError.code,
                    userMessage = "Unknown error"
                ))
            }
        }
    }
}
