package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes

object HTTP {
    object PersonalizationModule {
        // Deletes a saved external product and maps the response, or any failure, to a Result.
        suspend fun deleteSavedExternalProduct(
            fullUrl: String,
            accessToken: String
        ): Result<String> {
            return try {
                val result: String = httpClient.delete {
                    bearerAuth(accessToken)
                    url(fullUrl)
                }.body()

                if (result is IResponse) {
                    val error = result.error
                    if (error != null) {
                        // An error object in the body wins over the successful HTTP call, and its
                        // messageID and message are passed on unchanged.
                        return Result.error(TicketingError(error.messageID, error.message))
                    }
                }
                Result.success(result)

            } catch (error: SocketTimeoutException) {
                // All three timeout kinds map to the same RequestTimeOut code, so callers cannot
                // tell a connect timeout from a read or request timeout.
                belteriaLogger.error(
                    error
                ) {
                    ""
                }
                Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (error: ConnectTimeoutException) {
                belteriaLogger.error(
                    error
                ) {
                    ""
                }
                Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (error: HttpRequestTimeoutException) {
                belteriaLogger.error(
                    error
                ) {
                    ""
                }
                Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (error: IOException) {
                // This catch must stay after the three timeout catches: those exceptions are
                // IOException subtypes, so moving it earlier would report every timeout as
                // NoInternetConnection.
                belteriaLogger.error(
                    error
                ) {
                    ""
                }
                Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (error: JsonConvertException) {
                // Both JSON conversion and serialization failures map to InvalidResponse.
                belteriaLogger.error(
                    error
                ) {
                    ""
                }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (error: SerializationException) {
                belteriaLogger.error(
                    error
                ) {
                    ""
                }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (error: ResponseException) {
                // Status errors are not logged. A status from 400 to 599 becomes the CommonError
                // code itself, so a 404 gives CommonError(404, ""). Any other status falls back to
                // InternalError.
                val code = error.response.status.value
                if (code in 400..599) {
                    Result.error(
                        CommonError(
                            code,
                            ""
                        )
                    )
                } else {
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (error: Throwable) {
                // Anything not matched above ends here as InternalError with "Unknown error", so
                // the function returns a Result rather than throwing.
                belteriaLogger.error(
                    error
                ) {
                    ""
                }

                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }
    }
}
