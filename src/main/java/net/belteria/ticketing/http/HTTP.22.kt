package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import java.io.IOException
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.personalization.UploadTicketEntitlementImageRequest

object HTTP {

    object PersonalizationModule {
        // Uploads a ticket entitlement as multipart form data and maps the outcome, including
        // the failures, to a Result.
        suspend fun uploadTicketEntitlement(
            uploadData: EntitlementUploadData,
            baseUrl: String,
            accessToken: String,
        ): Result<UploadTicketEntitlementImageRequest.Response> = try {
            val url = UrlHelper.concat(baseUrl, "TicketEntitlement")

            val response: UploadTicketEntitlementImageRequest.Response = httpClient.post(url) {
                setBody(
                    MultiPartFormDataContent(formData(UploadTicketEntitlementFormData(uploadData))),
                )
                bearerAuth(accessToken)
            }.body()
            // A response that parses can still report a failure in its error field; a non-null
            // error becomes a TicketingError carrying the server's messageID and message.
            if (response is IResponse) {
                val error = response.error
                if (error != null)
                    Result.error(TicketingError(error.messageID, error.message))
                else
                    Result.success(response)
            } else {
                Result.success(response)
            }
        } catch (ex: SocketTimeoutException) {
            belteriaLogger.error(ex) { "Socket timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (ex: ConnectTimeoutException) {
            belteriaLogger.error(ex) { "Connect timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (ex: HttpRequestTimeoutException) {
            belteriaLogger.error(ex) { "Request timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (ex: IOException) {
            belteriaLogger.error(ex) { "No internet connection" }
            Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
        } catch (ex: JsonConvertException) {
            belteriaLogger.error(ex) { "JSON conversion failed" }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (ex: SerializationException) {
            belteriaLogger.error(ex) { "Serialization failed" }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (ex: ResponseException) {
            // For statuses 400 to 599 the HTTP status value itself becomes the error code, so a
            // 404 yields CommonError(404). Any other status falls through to InternalError.
            if ((ex.response.status.value) in 400 until 600) {
                Result.error(CommonError(ex.response.status.value, ""))
            } else {
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        } catch (ex: Throwable) {
            belteriaLogger.error(ex) { "Unknown error" }
            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }
    }
}
