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
import net.belteria.ticketing.http.model.shop.homezones.AddHomezone

object HTTP {

  object TicketShopModule {
    // Adds a homezone for the user and maps the outcome, or any failure, to a Result.
    suspend fun addMyHomezone(
      accessToken: String,
      baseUrl: String,
      homezoneIdentifier: String
    ): Result<AddHomezone.Response> {
      try {
        val url = UrlHelper.concat(baseUrl, "Homezones/AddMyHomezone")
        val response: AddHomezone.Response = httpClient.post(url) {
          contentType(ContentType.Application.Json)
          setBody(AddHomezone.Payload(homezoneIdentifier))
          bearerAuth(accessToken)
        }.body()
        // A body that parsed successfully can still carry a server error. Its messageID becomes
        // the error code, so the caller gets a failure rather than a success.
        if (response is IResponse) {
          val error = (response as IResponse).error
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
        // Keep the timeout handlers above the IOException one. Ktor's timeout exceptions are
        // IOException subtypes, so they would otherwise be reported as NoInternetConnection.
        belteriaLogger.error(e) { "Socket timeout" }
        return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (e: ConnectTimeoutException) {
        belteriaLogger.error(e) { "Connect timeout" }
        return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (e: HttpRequestTimeoutException) {
        belteriaLogger.error(e) { "Request timeout" }
        return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (e: IOException) {
        belteriaLogger.error(e) { "Network error" }
        return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
      } catch (e: JsonConvertException) {
        // A body that cannot be turned into AddHomezone.Response ends up here or in the next
        // handler, and both map to InvalidResponse.
        belteriaLogger.error(e) { "Could not convert response" }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
      } catch (e: SerializationException) {
        belteriaLogger.error(e) { "Could not deserialize response" }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
      } catch (e: ResponseException) {
        // Only 4xx and 5xx statuses are passed through as the error code, so 404 gives
        // CommonError(404). Any other status becomes InternalError.
        return if (e.response.status.value in 400..599) {
          Result.error(CommonError(e.response.status.value, ""))
        } else {
          Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }
      } catch (e: Throwable) {
        // This handler must stay last so that the specific handlers above take precedence.
        belteriaLogger.error(e) { "Unknown error" }
        return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
      }
    }

  }
}
