package net.belteria.ticketing.http

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.AttributeKey
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes

private val belteriaLogger by lazy { Logger("HTTP") }

internal val disableLoggingAttributeKey = AttributeKey<Boolean>("disableLogging")
val httpClient = HttpClient {
    // Non-2xx responses throw ResponseException, which handleResponse turns into an error result
    // by status code.
    expectSuccess = true
    install(ContentNegotiation) {
        json()
    }
}

/**
 * Every failure is expected to wrap an ErrorException, as Result.error builds it.
 */
fun <T> Result<T>.errorOrNull(): BelteriaError? {
    return if (isSuccess) {
        null
    } else {
        (exceptionOrNull() as ErrorException).error
    }
}

/**
 * Only for failed results; on success the cast has no exception to work with.
 */
fun <T> Result<T>.error() = (exceptionOrNull() as ErrorException).error

fun <T> Result.Companion.error(error: BelteriaError): Result<T> =
    failure(ErrorException(error))


private suspend inline fun <reified T> handleResponse(block: () -> HttpResponse): Result<T> {
    return try {
        val response = block()
        val resp = response.body<T>()
        // Bodies that are not IResponse pass through unchanged. An IResponse with error set
        // becomes a failure carrying the server's messageID.
        if (resp !is IResponse) return Result.success(resp)
        val error = resp.error
        if (error != null) {
            Result.error(
                TicketingError(
                    code = error.messageID,
                    message = error.message
                )
            )
        } else Result.success(resp)
    } catch (e: SocketTimeoutException) {
        // The timeout types are IOExceptions in Ktor, so these catches must stay before the
        // IOException one. Otherwise timeouts are reported as no connection.
        belteriaLogger.error(e) { "Socket timeout" }
        Result.error(
            CommonError(
                code = CommonErrorCodes.RequestTimeOut.code,
                message = ""
            )
        )
    } catch (e: ConnectTimeoutException) {
        belteriaLogger.error(e) { "Connect timeout" }
        Result.error(
            CommonError(
                code = CommonErrorCodes.RequestTimeOut.code,
                message = ""
            )
        )
    } catch (e: HttpRequestTimeoutException) {
        belteriaLogger.error(e) { "Request timeout" }
        Result.error(
            CommonError(
                code = CommonErrorCodes.RequestTimeOut.code,
                message = ""
            )
        )
    } catch (e: IOException) {
        belteriaLogger.error(e) { "I/O error" }
        Result.error(
            CommonError(
                code = CommonErrorCodes.NoInternetConnection.code,
                message = ""
            )
        )
    } catch (e: JsonConvertException) {
        belteriaLogger.error(e) { "Could not convert response" }
        Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                message = ""
            )
        )
    } catch (e: SerializationException) {
        belteriaLogger.error(e) { "Could not deserialize response" }
        Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                message = ""
            )
        )
    } catch (e: ResponseException) {
        // The HTTP status itself becomes the CommonError code, for example 404. Other statuses map
        // to InternalError. These cases are not logged.
        if ((e.response.status.value) in 400..599) {
            Result.error(
                CommonError(
                    code = e.response.status.value,
                    message = ""
                )
            )
        } else {
            Result.error(
                TicketingError(
                    code = TicketingErrorCodes.InternalError.code,
                    message = "Unknown error"
                )
            )
        }
    } catch (e: Throwable) {
        belteriaLogger.error(e) { "Unexpected error" }
        Result.error(
            TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                message = "Unknown error"
            )
        )
    }
}
