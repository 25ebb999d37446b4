/*
 * Sends every network request of the ticketing library through one shared Ktor client and turns
 * each outcome into a kotlin Result. Each request function follows the same path: build the
 * request, decode the body into its response type, report an IResponse whose error is set as a
 * TicketingError, and map thrown exceptions to CommonError or TicketingError codes. Failures
 * travel as an ErrorException wrapping a BelteriaError, which Result.error creates and error or
 * errorOrNull read back. Only CancellationException is rethrown, so coroutine cancellation still
 * reaches callers.
 */
package net.belteria.ticketing.http

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.AttributeKey
import kotlin.Result
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.BelteriaError
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.logger.Logger
import net.belteria.common.util.DateTime
import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.personalization.TicketProperty
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.http.model.efa.MunicipalityRequest
import net.belteria.ticketing.http.model.efa.MunicipalityStopsRequest
import net.belteria.ticketing.http.model.efa.ProductInstanceRequest
import net.belteria.ticketing.http.model.efa.StopTariffRequest
import net.belteria.ticketing.http.model.efa.StopZoneRequest
import net.belteria.ticketing.http.model.efa.TariffAreaRequest
import net.belteria.ticketing.http.model.efa.TariffScopeRequest
import net.belteria.ticketing.http.model.efa.TicketDetailsRequest
import net.belteria.ticketing.http.model.efa.TicketProductRequest
import net.belteria.ticketing.http.model.efa.TicketTypeRequest
import net.belteria.ticketing.http.model.gis.GisWFSRequest
import net.belteria.ticketing.http.model.personalization.GetFavouriteProductsRequest
import net.belteria.ticketing.http.model.personalization.GetTicketEntitlementsRequest
import net.belteria.ticketing.http.model.personalization.UploadTicketEntitlementImageRequest
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest
import net.belteria.ticketing.http.model.shop.CancelSubscriptionRequest
import net.belteria.ticketing.http.model.shop.CheckDeleteDependencies
import net.belteria.ticketing.http.model.shop.CreateCiBoOrderRequest
import net.belteria.ticketing.http.model.shop.CreateOrderRequest
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.http.model.shop.OrderModifiedRequest
import net.belteria.ticketing.http.model.shop.PaymentInfoRequest
import net.belteria.ticketing.http.model.shop.PdfInvoiceRequest
import net.belteria.ticketing.http.model.shop.PriceDetailOrder
import net.belteria.ticketing.http.model.shop.ProductListRequest
import net.belteria.ticketing.http.model.shop.QRCodeRequest
import net.belteria.ticketing.http.model.shop.QuotaTicket
import net.belteria.ticketing.http.model.shop.SubscriptionContractEndRequest
import net.belteria.ticketing.http.model.shop.SubscriptionInfoRequest
import net.belteria.ticketing.http.model.shop.VoucherStatusRequest
import net.belteria.ticketing.http.model.shop.homezones.AddHomezone
import net.belteria.ticketing.http.model.shop.homezones.DisableHomezone
import net.belteria.ticketing.http.model.shop.homezones.Homezone
import java.io.IOException

/**
 * Built lazily on first use and shared by every function in this file.
 */
private val belteriaLogger by lazy { Logger("HTTP") }

/**
 * Used only by requestListOrdersV2, which pairs it with a stack trace in its log messages.
 */
private const val CLASS_SIGNATURE = "HTTP"

/**
 * requestProductList is the only function in this file that sets this request attribute, and it
 * sets it to true.
 */
internal val disableLoggingAttributeKey = AttributeKey<Boolean>("disableLogging")
/**
 * Shared by every request here. expectSuccess = true makes Ktor throw a ResponseException for a
 * non-2xx status instead of returning the response, which is why each function maps
 * ResponseException by status code.
 */
val httpClient = HttpClient {
    expectSuccess = true
    install(ContentNegotiation) {
        // Registers kotlinx.serialization JSON with Ktor's default settings, which do not ignore
        // unknown keys. A response with a field the model lacks therefore fails to decode and is
        // reported as InvalidResponse. The same converter encodes setBody objects sent as
        // application/json.
        json()
    }
}

/**
 * Returns null for a success and otherwise the BelteriaError inside the failure. The cast assumes
 * every failure holds an ErrorException, as the ones made by Result.error do.
 */
fun <T> Result<T>.errorOrNull(): BelteriaError? {
    return if (isSuccess) {
        null
    } else {
        (exceptionOrNull() as ErrorException).error
    }
}

/**
 * Precondition: the Result is a failure carrying an ErrorException. On a success exceptionOrNull()
 * is null and there is no error to read.
 */
fun <T> Result<T>.error() = (exceptionOrNull() as ErrorException).error

/**
 * Wraps the error in an ErrorException so it can travel in Result.failure; error() and
 * errorOrNull() unwrap it again. The error paths in this file create their failures through here.
 */
fun <T> Result.Companion.error(error: BelteriaError): Result<T> =
    failure(ErrorException(error))


/**
 * Runs block to get the HttpResponse, decodes it into T with httpClient's JSON settings and maps
 * the outcome. Being inline with a reified T, it lets callers pass a lambda that calls suspending
 * request functions, with T inferred from their declared return type. requestStopZone,
 * requestFavouriteProducts and createOrder use it that way.
 */
private suspend inline fun <reified T> handleResponse(block: () -> HttpResponse): Result<T> {
    return try {
        // block is inlined, so the suspending request it makes runs directly in the caller's
        // coroutine.
        val response = block()
        // Decoding happens inside the try, so a body that does not fit T ends in the
        // JsonConvertException or SerializationException branch instead of escaping.
        val resp = response.body<T>()
        // Response types that do not implement IResponse have no error field and count as a
        // success as soon as they decode.
        if (resp !is IResponse) return Result.success(resp)
        val error = resp.error
        // An IResponse with its error set is a failure even though the HTTP status was 2xx. Its
        // messageID becomes the TicketingError code and its message is kept.
        if (error != null) {
            Result.error(
                TicketingError(
                    code = error.messageID,
                    message = error.message
                )
            )
        } else Result.success(resp)
    } catch (e: SocketTimeoutException) {
        // Ktor's socket, connect and request timeout exceptions derive from IOException on the
        // JVM, so these three catches must stay above the IOException one. Moved below it,
        // timeouts would be reported as NoInternetConnection. All three give RequestTimeOut with
        // an empty message.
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
        // Any other I/O failure, such as a refused connection or an unknown host, is reported as
        // NoInternetConnection. The code does not tell an offline device from an unreachable
        // server.
        belteriaLogger.error(e) { "I/O error" }
        Result.error(
            CommonError(
                code = CommonErrorCodes.NoInternetConnection.code,
                message = ""
            )
        )
    } catch (e: JsonConvertException) {
        // Raised by Ktor's content negotiation when the body cannot be converted into T; it maps
        // to InvalidResponse with an empty message.
        belteriaLogger.error(e) { "Could not convert response" }
        Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                message = ""
            )
        )
    } catch (e: SerializationException) {
        // A SerializationException thrown directly by kotlinx.serialization is mapped the same way
        // as a JsonConvertException.
        belteriaLogger.error(e) { "Could not deserialize response" }
        Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                message = ""
            )
        )
    } catch (e: ResponseException) {
        // Nothing is logged here. With expectSuccess set, Ktor throws ClientRequestException for
        // 4xx and ServerResponseException for 5xx. Either becomes a CommonError whose code is the
        // status itself: a 404 gives a CommonError with code 404. Any other status that arrives as
        // a ResponseException, such as a 3xx raised as RedirectResponseException, becomes
        // InternalError.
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
    } catch (e: CancellationException) {
        // Cancellation must not become an error Result: rethrowing lets the calling coroutine
        // stop. This catch has to come before the Throwable catch below, which would otherwise
        // swallow it.
        throw e
    } catch (e: Throwable) {
        // Anything else, including Errors, ends as InternalError with the text Unknown error. So
        // callers never see an exception from here except a cancellation.
        belteriaLogger.error(e) { "Unexpected error" }
        Result.error(
            TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                message = "Unknown error"
            )
        )
    }
}


/** Runs the request and maps thrown exceptions and returned response errors to a failed [Result]. */
private inline fun <reified T> Result.Companion.handleResponse(request: () -> T): Result<T> = try {
    // Unlike the top-level handleResponse, request here returns the decoded value itself, so the
    // caller makes the body<T>() call. The function is inline rather than suspend, which still
    // lets the lambda call suspending functions when used inside a suspend function.
    // requestPaymentInfo, requestPriceDetailOrder and requestQuotaTickets rely on this.
    val response = request()
    // The cast is safe, so a value that is not an IResponse and an IResponse with a null error
    // both count as a success.
    val responseError = (response as? IResponse)?.error
    if (responseError == null) {
        success(response)
    } else {
        error(TicketingError(responseError.messageID, responseError.message))
    }
} catch (e: SocketTimeoutException) {
    // The catch order mirrors the top-level handleResponse: the three timeout types come before
    // IOException, their supertype on the JVM, and all give RequestTimeOut.
    belteriaLogger.error(e) { "Call timed out " }
    error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
} catch (e: ConnectTimeoutException) {
    belteriaLogger.error(e) { "Call failed to connect " }
    error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
} catch (e: HttpRequestTimeoutException) {
    belteriaLogger.error(e) { "Call timed out " }
    error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
} catch (e: IOException) {
    // Remaining I/O failures give NoInternetConnection; both parse failure types below give
    // InvalidResponse.
    belteriaLogger.error(e) { "Call had io exception " }
    error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
} catch (e: JsonConvertException) {
    belteriaLogger.error(e) { "Call failed to parse json " }
    error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
} catch (e: SerializationException) {
    belteriaLogger.error(e) { "Call failed to parse json " }
    error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
} catch (e: ResponseException) {
    // The status is passed on for 400..599; a 500 gives a CommonError with code 500. Other
    // statuses give InternalError, and this branch writes no log.
    if (e.response.status.value in 400..599) {
        error(CommonError(e.response.status.value, ""))
    } else {
        error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
    }
} catch (e: CancellationException) {
    // Rethrown before the Throwable catch so that cancelling the caller's coroutine is not
    // reported as an error.
    throw e
} catch (e: Throwable) {
    // The last resort for anything unmatched, logged and reported as InternalError.
    belteriaLogger.error(e) { "Call threw unknown exception" }
    error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
}

/**
 * Holds the network requests of the Ticketing Library.
 *
 * Ticketing HTTP modules. Each request decodes its response and maps every
 * failure to an error Result.
 */
@Suppress("TooManyFunctions")
object HTTP {
    /**
     * Read-only lookups: each function takes a complete URL, sends a GET without a token and
     * returns the decoded response. They differ only in how they build the request: request, get,
     * prepareGet, HttpStatement or the shared handleResponse. All of these run on the same
     * httpClient and its settings.
     */
    object EfaModule {
        /**
         * Fetches municipalities from url with a GET and throws only when cancelled: every failure
         * is returned as a Result.error whose code tells timeout, connection, parse and HTTP status
         * failures apart.
         */
        suspend fun requestMunicipalities(url: String): Result<MunicipalityRequest.Response> {
            return try {
                val httpResponse = httpClient.request(url) { method = HttpMethod.Get }
                // body<T>() runs inside the try, so a body that does not fit
                // MunicipalityRequest.Response is reported as InvalidResponse by the parse catches
                // rather than thrown.
                val response = httpResponse.body<MunicipalityRequest.Response>()
                // A response carrying an error is reported as a failure
                val error = (response as? IResponse)?.error
                if (error != null) {
                    // The early return leaves the function with the failure; a response without an
                    // error falls through to the success below.
                    return Result.error(TicketingError(error.messageID, error.message))
                }
                Result.success(response)
            } catch (e: SocketTimeoutException) {
                // The three timeout catches precede IOException because Ktor's timeout exceptions
                // are IOException subclasses on the JVM. In the other order, a timeout would be
                // reported as NoInternetConnection.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Any I/O failure not matched above, for example an unknown host, gives
                // NoInternetConnection.
                belteriaLogger.error(e) { "I/O error" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JSON conversion error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // Status failures are not logged. A 4xx or 5xx passes its own status as the
                // CommonError code, so a 503 becomes a CommonError with code 503. Any other status
                // thrown as a ResponseException becomes InternalError.
                if (e.response.status.value in 400..599) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the caller's coroutine still stops it; the Throwable
                // catch below would otherwise turn cancellation into an error Result.
                throw e
            } catch (e: Throwable) {
                // Any other exception or Error is logged and reported as InternalError with the
                // text Unknown error.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Throws only when cancelled: every other outcome, including transport and parse failures,
         * comes back as a Result error.
         */
        suspend fun requestMunicipalityStops(
            url: String,
        ): Result<MunicipalityStopsRequest.Response> {
            try {
                // The request is built by hand in an HttpRequestBuilder and executed through an
                // HttpStatement bound to httpClient. The client's expectSuccess and JSON settings
                // therefore apply just as they do for httpClient.request.
                val httpResponse: HttpResponse = HttpStatement(
                    HttpRequestBuilder().apply {
                        url(url)
                        method = HttpMethod.Get
                    },
                    httpClient,
                ).execute()
                // If the body cannot be decoded, the exception skips the IResponse check below and
                // is mapped to InvalidResponse.
                val municipalityStopsResponse = httpResponse.body<MunicipalityStopsRequest.Response>()
                // Only IResponse types carry an error field. For them a non-null error returns a
                // TicketingError built from messageID and message, even though the status was 2xx.
                if (municipalityStopsResponse is IResponse) {
                    municipalityStopsResponse.error?.let {
                        return Result.error(TicketingError(it.messageID, it.message))
                    }
                }
                return Result.success(municipalityStopsResponse)
            } catch (e: SocketTimeoutException) {
                // Every logging branch uses the same MunicipalityStopsRequest prefix, so only the
                // attached exception tells the cases apart in the log. Timeouts are caught before
                // IOException, their JVM supertype.
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Other I/O failures, such as a refused connection, are reported as
                // NoInternetConnection.
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // A status in 400..599 is kept as the CommonError code, so a 401 gives a
                // CommonError with code 401. Anything else is an InternalError. This branch writes
                // no log.
                return when (e.response.status.value) {
                    in 400..599 -> Result.error(CommonError(e.response.status.value, ""))
                    else -> Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: CancellationException) {
                // Not converted to a Result, so structured cancellation keeps working; it must
                // stay above the Throwable catch.
                throw e
            } catch (e: Throwable) {
                // Any other exception or Error ends here as InternalError.
                belteriaLogger.error(e) { "MunicipalityStopsRequest: " }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Fetches a product instance with GET and returns a Result instead of throwing unless
         * cancelled. A decoded body that is an IResponse with its error set becomes a
         * TicketingError carrying that messageID, even though the HTTP call itself succeeded.
         */
        suspend fun requestProductInstance(url: String): Result<ProductInstanceRequest.Response> =
            runCatching {
                // runCatching wraps both the request and the decoding and catches every Throwable,
                // cancellation included. fold then maps the value or the exception to the final
                // Result.
                httpClient.request {
                    url(url)
                    method = HttpMethod.Get
                }.call.body<ProductInstanceRequest.Response>()
            }.fold(
                onSuccess = { result ->
                    (result as? IResponse)?.error?.let { error ->
                        Result.error(TicketingError(error.messageID, error.message))
                    } ?: Result.success(result)
                },
                onFailure = { error ->
                    when (error) {
                        is CancellationException -> throw error

                        is SocketTimeoutException -> {
                            // The when checks run top to bottom. CancellationException is rethrown
                            // first, and the three timeout types are tested before IOException,
                            // their common supertype on the JVM. Reordering them would report
                            // timeouts as NoInternetConnection.
                            belteriaLogger.error(error) { "Socket timeout" }
                            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                        }

                        is ConnectTimeoutException -> {
                            belteriaLogger.error(error) { "Connect timeout" }
                            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                        }

                        is HttpRequestTimeoutException -> {
                            belteriaLogger.error(error) { "Request timeout" }
                            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                        }

                        is IOException -> {
                            // Other I/O failures, for instance a refused connection, map to
                            // NoInternetConnection.
                            belteriaLogger.error(error) { "Network error" }
                            Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
                        }

                        is JsonConvertException -> {
                            // Both parse failure types give InvalidResponse with an empty message.
                            belteriaLogger.error(error) { "Json conversion error" }
                            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
                        }

                        is SerializationException -> {
                            belteriaLogger.error(error) { "Serialization error" }
                            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
                        }

                        is ResponseException -> {
                            // With expectSuccess set, non-2xx responses arrive here. A 4xx or 5xx
                            // becomes a CommonError carrying the status, so a 429 gives a
                            // CommonError with code 429, and nothing is logged.
                            when (error.response.status.value) {
                                in 400..599 -> Result.error(CommonError(error.response.status.value, ""))
                                else -> Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                            }
                        }

                        else -> {
                            // Any remaining Throwable becomes InternalError, so nothing but
                            // cancellation escapes fold.
                            belteriaLogger.error(error) { "Unknown error" }
                            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                        }
                    }
                }
            )

        // EFA: stopTariff
        suspend fun requestStopTariff(url: String): Result<StopTariffRequest.Response> =
            try {
                // A GET with the URL set in the builder; as with the other lookups in this module,
                // no token is sent.
                val response = httpClient.get {
                    url(url)
                }
                val res = response.body<StopTariffRequest.Response>()
                // A decoded IResponse with a non-null error becomes a TicketingError from its
                // messageID and message. Bodies of other types, or with no error, are returned as
                // a success.
                if (res is IResponse) {
                    res.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(res)
                } else {
                    Result.success(res)
                }
            } catch (e: SocketTimeoutException) {
                // All three timeouts log the same text and map to RequestTimeOut. They must be
                // caught before IOException, which is their supertype on the JVM.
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
                // Raised when Ktor cannot convert the body into StopTariffRequest.Response.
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
                // Only 400..599 keeps the HTTP status as the error code, so a 500 gives a
                // CommonError with code 500. Any other status raised as a ResponseException maps
                // to InternalError.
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
            } catch (e: CancellationException) {
                // Must come before the Throwable catch, which would otherwise swallow cancellation
                // and return an error instead.
                throw e
            } catch (e: Throwable) {
                // The last resort for anything not matched above, logged and reported as
                // InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }

        // Fetches a stop zone; failures are mapped to error results by handleResponse.
        suspend fun requestStopZone(url: String): Result<StopZoneRequest.Response> = handleResponse {
            // The lambda only returns the HttpResponse. Decoding into StopZoneRequest.Response,
            // the IResponse error check and the exception mapping all happen in the top-level
            // handleResponse, with T taken from this function's return type.
            httpClient.request {
                url(url)
                method = HttpMethod.Get
            }
        }

        // Fetches the tariff area and maps failures to error results.
        suspend fun requestTariffArea(url: String): Result<TariffAreaRequest.Response> {
            return try {
                // The URL goes to request directly and the method is set to Get in the builder; no
                // token is sent.
                val response = httpClient.request(url) {
                    method = HttpMethod.Get
                }
                // Inside let, the decoded body shadows the outer response name. An IResponse with
                // its error set yields a TicketingError, and everything else is returned as a
                // success.
                response.body<TariffAreaRequest.Response>().let { response ->
                    if (response is IResponse) {
                        response.error?.let {
                            Result.error(TicketingError(it.messageID, it.message))
                        } ?: Result.success(response)
                    } else {
                        Result.success(response)
                    }
                }
            } catch (ex: SocketTimeoutException) {
                // Timeout types are caught ahead of IOException since they derive from it on the
                // JVM. Each logs its own message, but all yield RequestTimeOut.
                belteriaLogger.error(ex) { "Could not reach the server" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Failed to open a connection" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request took too long to answer" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                // The remaining I/O failures give NoInternetConnection.
                belteriaLogger.error(ex) { "Could not reach the network" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException) {
                // JsonConvertException and SerializationException both give InvalidResponse with
                // an empty message.
                belteriaLogger.error(ex) { "Could not serialize/deserialize the request" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Could not parse the response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // HTTP status failures are not logged. A status in 400..599 is passed through as
                // the code, so a 404 gives a CommonError with code 404; other statuses give
                // InternalError.
                when (ex.response.status.value) {
                    in 400..599 -> {
                        Result.error(CommonError(ex.response.status.value, ""))
                    }

                    else -> {
                        Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                    }
                }
            } catch (ex: CancellationException) {
                // Rethrown before the Throwable catch so that cancelling the coroutine is not
                // reported as an InternalError.
                throw ex
            } catch (ex: Throwable) {
                // Any other exception or Error is logged and becomes InternalError.
                belteriaLogger.error(ex) { "Unknown exception" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Fetches the tariff scope of a complete URL with a GET and no token and returns it as a
         * Result; only cancellation is thrown.
         */
        suspend fun requestTariffScope(
            url: String
        ): Result<TariffScopeRequest.Response> {
            return try {
                // The declared type tells body() what to decode into; a body that does not fit is
                // caught below as InvalidResponse.
                val response: TariffScopeRequest.Response = httpClient.get {
                    url(url)
                }.body()

                // Types that do not implement IResponse are a success as soon as they decode.
                if (response !is IResponse) return Result.success(
                    response
                )
                // A response without an error object counts as a success
                val error = response.error ?: return Result.success(
                    response
                )

                // Reached only when error is non-null; its messageID and message become the
                // TicketingError code and text.
                Result.error(
                    TicketingError(
                        error.messageID,
                        error.message
                    )
                )

            } catch (e: SocketTimeoutException) {
                // Timeouts come first: on the JVM they are IOException subclasses and would
                // otherwise hit the NoInternetConnection branch.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))

            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))

            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))

            } catch (e: IOException) {
                // Other I/O failures are treated as a missing connection.
                belteriaLogger.error(e) { "No internet connection" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))

            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid JSON response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))

            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Response could not be deserialized" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))

            } catch (e: ResponseException) {
                // Statuses 400 to 599 become a CommonError with that status, so a 403 gives code
                // 403. Other ResponseExceptions give InternalError, and neither case is logged.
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
            } catch (e: CancellationException) {
                // Kept ahead of the Throwable catch so that cancellation propagates instead of
                // becoming an error Result.
                throw e
            } catch (e: Throwable) {
                // Anything unmatched is logged and reported as InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }

        /**
         * Every failure is caught and returned as Result.error, including a non-exception
         * Throwable. Callers get an error result instead of an exception from this call; only a
         * cancellation is thrown on.
         */
        suspend fun requestTicketDetails(url: String): Result<TicketDetailsRequest.Response> = try {
            // prepareGet builds an HttpStatement for the URL and execute() runs it on httpClient,
            // so expectSuccess still turns non-2xx statuses into a ResponseException.
            val httpResponse: HttpResponse = httpClient.prepareGet(url).execute()
            // Decoding inside the try lets a malformed body reach the InvalidResponse catches.
            val response = httpResponse.body<TicketDetailsRequest.Response>()

            // A response carrying an error object is turned into a ticketing error
            val error = if (response is IResponse) response.error else null
            // Only an IResponse can carry an error. For any other type error is null here and the
            // body is a success.
            if (error != null) {
                Result.error(
                    TicketingError(
                        code = error.messageID,
                        message = error.message
                    )
                )
            } else {
                Result.success(response)
            }

        } catch (e: SocketTimeoutException) {
            // The timeout catches come before IOException, their JVM supertype, so they yield
            // RequestTimeOut rather than NoInternetConnection.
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
            // Any other I/O failure is treated as no connection.
            belteriaLogger.error(e) { "Network error" }

            Result.error(
                CommonError(
                    code = CommonErrorCodes.NoInternetConnection.code,
                    message = ""
                )
            )
        } catch (e: JsonConvertException) {
            belteriaLogger.error(e) { "Invalid JSON response" }

            Result.error(
                TicketingError(
                    code = TicketingErrorCodes.InvalidResponse.code,
                    message = ""
                )
            )

        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "Serialization error" }

            Result.error(
                TicketingError(
                    code = TicketingErrorCodes.InvalidResponse.code,
                    message = ""
                )
            )
        } catch (e: ResponseException) {
            // Status failures are not logged. A status in 400..599 is kept as the code, so a 502
            // gives a CommonError with code 502, while other statuses become InternalError.
            if (e.response.status.value in 400..599) {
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
        } catch (e: CancellationException) {
            // Cancellation is rethrown ahead of the Throwable catch so the caller's coroutine can
            // stop.
            throw e
        } catch (e: Throwable) {
            // Any other exception or Error becomes InternalError after being logged.
            belteriaLogger.error(e) { "Unknown error" }

            Result.error(
                TicketingError(
                    code = TicketingErrorCodes.InternalError.code,
                    message = "Unknown error"
                )
            )
        }

        /**
         * Fetches a ticket product from a complete URL with a GET and no token; every failure
         * except cancellation comes back as Result.error.
         */
        suspend fun requestTicketProduct(url: String): Result<TicketProductRequest.Response> {
            try {
                val response = httpClient.get {
                    url(url)
                }

                // Decoded inside the try, so a body that is not a TicketProductRequest.Response is
                // mapped to InvalidResponse.
                val responseBody = response.body<TicketProductRequest.Response>()
                // A set error in an IResponse returns early as a TicketingError; otherwise control
                // falls through to the success return.
                if (responseBody is IResponse) {
                    responseBody.error?.let { error ->
                        return Result.error(TicketingError(error.messageID, error.message))
                    }
                }
                return Result.success(responseBody)

            } catch (e: HttpRequestTimeoutException) {
                // The three timeout catches appear in a different order from the other functions.
                // That does not matter, since all map to RequestTimeOut; what matters is that all
                // three precede IOException, their JVM supertype.
                belteriaLogger.error(e) { "Request timeout exception" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connection timeout exception" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timeout exception" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Remaining I/O failures, such as an unknown host, give NoInternetConnection.
                belteriaLogger.error(e) { "No Internet Connection" }
                return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Wrong JSON serialisation" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Wrong serialisation" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // 400 until 600 is the same range as 400..599. A 4xx or 5xx such as 410 becomes a
                // CommonError with code 410, and any other status becomes InternalError, without a
                // log entry.
                return if ((400 until 600).contains(e.response.status.value)) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: CancellationException) {
                // Rethrown ahead of the Throwable catch so that cancellation is not reported as an
                // error.
                throw e
            } catch (e: Throwable) {
                // Anything unmatched is logged and reported as InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Fetches a ticket type from a complete URL with a GET and no token and maps the body, or
         * any failure, to a Result.
         */
        suspend fun requestTicketType(url: String): Result<TicketTypeRequest.Response> = try {
            val response =
                httpClient.get {
                    url(url)
                }.body<TicketTypeRequest.Response>()

            // Non-IResponse bodies are returned as a success straight away; for IResponse bodies
            // the error field decides.
            if (response !is IResponse) {
                Result.success(response)
            } else {
                // A response carrying a server error is turned into a ticketing error
                response.error?.let {
                    Result.error(TicketingError(it.messageID, it.message))
                } ?: Result.success(response)
            }
        } catch (ex: SocketTimeoutException) {
            // Each timeout logs its own text and maps to RequestTimeOut. These catches must stay
            // above IOException, their supertype on the JVM.
            belteriaLogger.error(ex) { "Error: SocketTimeoutException." }

            Result.error(
                CommonError(
                    CommonErrorCodes.RequestTimeOut.code,
                    ""
                )
            )
        } catch (ex: ConnectTimeoutException) {
            belteriaLogger.error(ex) { "Error: ConnectTimeoutException." }

            Result.error(
                CommonError(
                    CommonErrorCodes.RequestTimeOut.code,
                    ""
                )
            )
        } catch (ex: HttpRequestTimeoutException) {
            belteriaLogger.error(ex) { "Error: HttpRequestTimeoutException." }

            Result.error(
                CommonError(
                    CommonErrorCodes.RequestTimeOut.code,
                    ""
                )
            )
        } catch (ex: IOException) {
            // Other I/O failures map to NoInternetConnection.
            belteriaLogger.error(ex) { "Error: IOException." }

            Result.error(
                CommonError(
                    CommonErrorCodes.NoInternetConnection.code,
                    ""
                )
            )
        } catch (ex: JsonConvertException) {
            // JsonConvertException and SerializationException log the same text and both give
            // InvalidResponse.
            belteriaLogger.error(ex) { "Error Serialization." }

            Result.error(
                TicketingError(
                    TicketingErrorCodes.InvalidResponse.code,
                    ""
                )
            )
        } catch (ex: SerializationException) {
            belteriaLogger.error(ex) { "Error Serialization." }

            Result.error(
                TicketingError(
                    TicketingErrorCodes.InvalidResponse.code,
                    ""
                )
            )
        } catch (ex: ResponseException) {
            // A status in 400..599 is kept as the CommonError code, so a 400 gives code 400. Other
            // statuses give InternalError, and neither case is logged.
            val statusCode = ex.response.status.value
            if (statusCode in 400..599) {
                Result.error(CommonError(statusCode, ""))
            } else {
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        } catch (ex: CancellationException) {
            // Must stay before the Throwable catch, so that cancellation is rethrown and not
            // turned into InternalError.
            throw ex
        } catch (ex: Throwable) {
            // Any other exception or Error is logged and reported as InternalError.
            belteriaLogger.error(ex) { "Error: unknown error." }

            Result.error(
                TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "Unknown error"
                )
            )
        }
    }

    /**
     * Holds the single GIS call: a POST of a caller-supplied text body to a complete URL.
     */
    object GisModule {
        // Posts the body as plain text and maps any failure to a common or ticketing error.
        suspend fun requestGisMapObjects(
            body: String,
            fullUrl: String
        ): Result<GisWFSRequest.Response> {
            return try {
                // The body is sent as text/plain without a bearer token; only the response goes
                // through JSON decoding, into GisWFSRequest.Response.
                val response = httpClient.post(fullUrl) {
                    this.contentType(ContentType.Text.Plain)
                    this.setBody(body)
                }.body<GisWFSRequest.Response>()
                // The cast is safe: bodies that are not an IResponse, or have no error, are
                // returned as a success.
                val error = (response as? IResponse)?.error
                if (error != null) {
                    Result.error(TicketingError(error.messageID, error.message))
                } else {
                    Result.success(response)
                }
            } catch (ex: SocketTimeoutException) {
                // Timeouts are matched before IOException, which they extend on the JVM, so they
                // give RequestTimeOut.
                belteriaLogger.error(ex) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(ex) { "No internet connection" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // A 4xx or 5xx keeps its status as the code, so a 400 gives a CommonError with
                // code 400; other statuses give InternalError. Neither is logged.
                when (ex.response.status.value) {
                    in 400..599 -> Result.error(CommonError(ex.response.status.value, ""))
                    else -> Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (ex: CancellationException) {
                // Rethrown ahead of the Throwable catch so that coroutine cancellation is not
                // reported as an error.
                throw ex
            } catch (ex: Throwable) {
                // The last resort, logged and reported as InternalError.
                belteriaLogger.error(ex) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }

    /**
     * Authenticated calls: every function here sends accessToken as a bearer token. Three of them
     * take a complete fullUrl. The rest join an endpoint such as OData/Ticket,
     * OData/TicketProperty or TicketEntitlement onto baseUrl with UrlHelper.concat.
     */
    object PersonalizationModule {
        /**
         * Sends a DELETE with the bearer token to fullUrl and returns the response body as text on
         * success. Failures come back as Result.error, and only cancellation is thrown.
         */
        suspend fun deleteFavouriteProduct(
            fullUrl: String,
            accessToken: String,
        ): Result<String> {
            return try {
                // body<String>() takes the raw body text without decoding it into a model type.
                val response = httpClient.delete(fullUrl) {
                    bearerAuth(accessToken)
                }.body<String>()
                // A body that carries an error object is reported as a ticketing error
                val error = (response as Any as? IResponse)?.error
                if (error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(response)
                }
            } catch (error: SocketTimeoutException) {
                // Timeouts come before IOException, their JVM supertype, so they map to
                // RequestTimeOut.
                belteriaLogger.error(error) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (error: ConnectTimeoutException) {
                belteriaLogger.error(error) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (error: HttpRequestTimeoutException) {
                belteriaLogger.error(error) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (error: IOException) {
                // Other I/O failures map to NoInternetConnection.
                belteriaLogger.error(error) { "No internet connection" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (error: JsonConvertException) {
                belteriaLogger.error(error) { "Invalid JSON response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (error: SerializationException) {
                belteriaLogger.error(error) { "Serialization failed" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (error: ResponseException) {
                // With expectSuccess set, a failed delete arrives as a ResponseException. A status
                // in 400..599 is kept, so a 404 gives a CommonError with code 404; others give
                // InternalError. Nothing is logged.
                if (error.response.status.value in 400..599) {
                    Result.error(CommonError(error.response.status.value, ""))
                } else
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (error: CancellationException) {
                // Rethrown before the Throwable catch so that cancellation propagates.
                throw error
            } catch (error: Throwable) {
                // Anything unmatched is logged and reported as InternalError.
                belteriaLogger.error(error) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        // Deletes a saved external product and maps the response, or any failure, to a Result.
        suspend fun deleteSavedExternalProduct(
            fullUrl: String,
            accessToken: String
        ): Result<String> {
            return try {
                // The same DELETE with a bearer token as deleteFavouriteProduct, but with the URL
                // set inside the builder; the body is read as text.
                val result: String = httpClient.delete {
                    bearerAuth(accessToken)
                    url(fullUrl)
                }.body()

                if (result is IResponse) {
                    val error = result.error
                    if (error != null) {
                        return Result.error(TicketingError(error.messageID, error.message))
                    }
                }
                Result.success(result)

            } catch (error: SocketTimeoutException) {
                // Every branch of this function logs an empty message, so only the attached
                // exception says what went wrong.
                belteriaLogger.error(
                    error
                ) {
                    ""
                }
                // Timeouts are caught ahead of IOException, which they extend on the JVM, so they
                // yield RequestTimeOut.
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
                belteriaLogger.error(
                    error
                ) {
                    ""
                }
                // Any remaining I/O failure gives NoInternetConnection.
                Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (error: JsonConvertException) {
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
                // The status decides: 400..599 becomes a CommonError with that code, so a 401
                // gives code 401, and anything else becomes InternalError. This branch does not
                // log.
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
            } catch (error: CancellationException) {
                // Cancellation must escape; the Throwable catch below would otherwise swallow it.
                throw error
            } catch (error: Throwable) {
                belteriaLogger.error(
                    error
                ) {
                    ""
                }

                // Any other exception or Error ends as InternalError.
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }

        // Loads the favourite products, newest first; errors are mapped by handleResponse.
        public suspend fun requestFavouriteProducts(
            baseUrl: String,
            accessToken: String
        ): Result<GetFavouriteProductsRequest.Response> =
            handleResponse<GetFavouriteProductsRequest.Response> {
                // The backslashes stop Kotlin from reading $count, $filter, $orderby and $skip as
                // string templates, so the literal OData query options reach the server. The query
                // counts matches, keeps tickets whose Usage is 0, sorts by Created descending and
                // skips none. The lambda returns the HttpResponse, and the top-level
                // handleResponse decodes it and maps errors.
                httpClient.get(
                    UrlHelper.concat(
                        baseUrl,
                        "/OData/Ticket/?\$count=true&\$filter=(Usage eq 0)&\$orderby=Created desc&\$skip=0"
                    )
                ) {
                    bearerAuth(accessToken)
                }
            }

        // Fetches the saved external products and turns the response, or any failure, into a
        // Result.
        suspend fun requestSavedExternalProducts(
            baseUrl: String,
            accessToken: String
        ) : Result<GetFavouriteProductsRequest.Response> {
            try {

                // Same OData query shape as requestFavouriteProducts, but filtered to Usage 2 and
                // with $expand=TicketProperty, so each ticket's related properties are included.
                // The result decodes into the same GetFavouriteProductsRequest.Response type.
                val url = UrlHelper.concat(baseUrl, "OData/Ticket/?\$expand=TicketProperty&\$count=true&\$filter=(Usage eq 2)&\$orderby=Created desc&\$skip=0")
                val response: HttpResponse = httpClient.get {
                    url(url)
                    bearerAuth(accessToken)
                }

                // Decoded inside the try, so a body that does not fit is reported as
                // InvalidResponse below.
                val result = response.body<GetFavouriteProductsRequest.Response>()
                // An IResponse with its error set becomes a TicketingError; any other outcome of
                // the when is a success.
                when (result) {
                    is IResponse -> {
                        return result.error?.let {
                            Result.error(TicketingError(
                                code = it.messageID,
                                message = it.message
                            ))
                        } ?: Result.success(result)
                    }
                    else -> return Result.success(result)
                }

            } catch (se: SocketTimeoutException) {
                // The timeout catches must stay above the IOException one, since the timeout types
                // extend IOException on the JVM.
                belteriaLogger.error(se) { "Socket timeout" }
                return Result.error(CommonError(
                    code = CommonErrorCodes.RequestTimeOut.code,
                    message = ""
                ))
            } catch (cte: ConnectTimeoutException) {
                belteriaLogger.error(cte) { "Connect timeout" }
                return Result.error(CommonError(
                    code = CommonErrorCodes.RequestTimeOut.code,
                    message = ""
                ))
            } catch (rte: HttpRequestTimeoutException) {
                belteriaLogger.error(rte) { "Request timeout" }
                return Result.error(CommonError(
                    code = CommonErrorCodes.RequestTimeOut.code,
                    message = ""
                ))
            } catch (ioex: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(ioex) { "IO error" }
                return Result.error(CommonError(
                    code = CommonErrorCodes.NoInternetConnection.code,
                    message = ""
                ))
            } catch (jsonCEx: JsonConvertException) {
                belteriaLogger.error(jsonCEx) { "Json conversion error" }
                return Result.error(TicketingError(
                    code = TicketingErrorCodes.InvalidResponse.code,
                    message = ""
                ))
            } catch (seErr: SerializationException) {
                belteriaLogger.error(seErr) { "Serialization error" }
                return Result.error(TicketingError(
                    code = TicketingErrorCodes.InvalidResponse.code,
                    message = ""
                ))
            } catch (re: ResponseException) {
                // A 4xx or 5xx such as 401 becomes a CommonError with code 401. Other statuses
                // become InternalError, without logging.
                if (re.response.status.value in 400..599) {
                    return Result.error(CommonError(
                        code = re.response.status.value,
                        message = ""
                    ))
                } else {
                    return Result.error(TicketingError(
                        code = TicketingErrorCodes.InternalError.code,
                        message = "Unknown error"
                    ))
                }
            } catch (ex: CancellationException) {
                // Cancellation is rethrown ahead of the Throwable catch so it is not reported as
                // an error.
                throw ex
            } catch (ex: Throwable) {
                // Anything unmatched is logged and becomes InternalError.
                belteriaLogger.error(ex) { "Unknown error" }
                return Result.error(TicketingError(
                    code = TicketingErrorCodes.InternalError.code,
                    message = "Unknown error"
                ))
            }
        }

        /**
         * Fetches ticket entitlements with an authenticated GET on a complete URL and returns the
         * decoded response or a mapped error; only cancellation is thrown.
         */
        suspend fun requestTicketEntitlements(fullUrl: String, accessToken: String): Result<GetTicketEntitlementsRequest.Response> = try {
            val response = httpClient.request {
                url(fullUrl)
                bearerAuth(accessToken)

                method = HttpMethod.Get
            }

            val body = response.body<GetTicketEntitlementsRequest.Response>()
            // The safe cast makes bodies that are not an IResponse a success. An IResponse with
            // its error set becomes a TicketingError from messageID and message.
            val error = (body as? IResponse)?.error
            if (error != null) {
                Result.error(TicketingError(error.messageID, error.message))
            } else Result.success(body)
        } catch (e: SocketTimeoutException) {
            // Timeout types come first: on the JVM they are IOException subclasses and would
            // otherwise be reported as NoInternetConnection.
            belteriaLogger.error(e) { "Socket timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "Connect timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "Request timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: IOException) {
            // Other I/O failures give NoInternetConnection.
            belteriaLogger.error(e) { "No internet connection" }
            Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
        } catch (e: JsonConvertException) {
            // Both parse failures map to InvalidResponse.
            belteriaLogger.error(e) { "JSON conversion failed" }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "Serialization failed" }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: ResponseException) {
            // Client and server error statuses are passed on as their status code
            if (e.response.status.value in 400..599) {
                // For example, a 403 becomes a CommonError with code 403; this branch writes no
                // log.
                Result.error(CommonError(e.response.status.value, ""))
            } else {
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch so that cancellation propagates.
            throw e
        } catch (e: Throwable) {
            // Any other exception or Error is logged and becomes InternalError.
            belteriaLogger.error(e) { "Unknown error" }
            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }

        /**
         * Reads the OData TicketEntitlement collection with the related Ticket expanded and only
         * the listed fields selected. It decodes into the same response type as
         * requestTicketEntitlements.
         */
        suspend fun requestTicketPermissions(
            baseUrl: String,
            accessToken: String
        ): Result<GetTicketEntitlementsRequest.Response> {

            try {
                val endpoint = "/OData/TicketEntitlement"
                val selectFields = "ID,UserID,Created,Annotation,EligibleUntil,EligibleFrom,Approved,Usage,Status"
                // $endpoint and $selectFields are string templates and get filled in, while the
                // escaped $expand and $select are sent literally. The path becomes
                // /OData/TicketEntitlement/?$expand=Ticket&$select=ID,UserID,Created and the
                // remaining fields, joined onto baseUrl.
                val url = UrlHelper.concat(baseUrl, "$endpoint/?\$expand=Ticket&\$select=$selectFields")

                val response: GetTicketEntitlementsRequest.Response = httpClient.get(url) {
                    bearerAuth(accessToken)
                }.body()

                // The cast is safe: non-IResponse bodies, and those without an error, fall through
                // to the success return.
                val error = (response as? IResponse)?.error
                if (error != null) {
                    return Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                }

                return Result.success(response)
            } catch (e: SocketTimeoutException) {
                // The timeout catches precede IOException, their JVM supertype. Each logs its type
                // name and maps to RequestTimeOut.
                belteriaLogger.error(e) { "SocketTimeoutException: HTTP request timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "ConnectTimeoutException: HTTP request timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "HttpRequestTimeoutException: HTTP request timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: IOException) {
                // Remaining I/O failures give NoInternetConnection.
                belteriaLogger.error(e) { "IOException: Error calling HTTP" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JsonConvertException: Failed to parse message" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "SerializationException: Failed to parse message" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (e: ResponseException) {
                // A status in 400..599 is kept as the code, so a 401 gives a CommonError with code
                // 401. Other statuses give InternalError, and none of this is logged.
                if (e.response.status.value in 400..599) {
                    return Result.error(
                        CommonError(
                            e.response.status.value,
                            ""
                        )
                    )
                } else {
                    return Result.error(
                        TicketingError(
                            code = TicketingErrorCodes.InternalError.code,
                            message = "Unknown error"
                        )
                    )
                }
            } catch (e: CancellationException) {
                // Must stay before the Throwable catch so that cancellation is rethrown.
                throw e
            } catch (e: Throwable) {
                // Any other exception or Error is logged and reported as InternalError.
                belteriaLogger.error(e) { "Error calling HTTP" }
                return Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InternalError.code,
                        message = "Unknown error"
                    )
                )
            }
        }

        /**
         * Posts one TicketProperty to OData/TicketProperty under baseUrl and throws only when
         * cancelled: every failure ends up as a Result error.
         */
        suspend fun saveTicketProperty(
            body: TicketProperty,
            baseUrl: String,
            accessToken: String
        ): Result<TicketProperty> {
            try {
                // Content negotiation serializes body as JSON because the content type is
                // application/json. The answer is decoded back into a TicketProperty.
                val response = httpClient.post(UrlHelper.concat(baseUrl, "OData/TicketProperty")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                val result = response.call.body<TicketProperty>()
                // Only an IResponse can report an error here. A set error returns a TicketingError
                // early; anything else is the saved property.
                if (result is IResponse) {
                    val error = result.error
                    if (error != null) {
                        return Result.error(TicketingError(error.messageID, error.message))
                    }
                }
                return Result.success(result)
            } catch (ste: SocketTimeoutException) {
                // Timeouts are matched before IOException, which they extend on the JVM.
                belteriaLogger.error(ste) { "Socket timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (cte: ConnectTimeoutException) {
                belteriaLogger.error(cte) { "Connect timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (rte: HttpRequestTimeoutException) {
                belteriaLogger.error(rte) { "Request timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ioe: IOException) {
                // Other I/O failures give NoInternetConnection.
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
                // A 4xx or 5xx status such as 400 gives a CommonError with code 400; other
                // statuses give InternalError. This branch does not log.
                return if (re.response.status.value in 400..599) {
                    Result.error(CommonError(re.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: CancellationException) {
                // Rethrown ahead of the Throwable catch so that cancellation propagates.
                throw e
            } catch (e: Throwable) {
                // Anything unmatched is logged and becomes InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }

        }

        /**
         * Posts the ticket as JSON with a bearer token to the OData/Ticket endpoint under baseUrl.
         * Every exception but a cancellation is caught, so failures come back as Result.error
         * rather than being thrown.
         */
        suspend fun saveExternalProduct(
            body: PersonalizationTicket,
            baseUrl: String,
            accessToken: String,
        ): Result<PersonalizationTicket> {
            return try {
                // Uses the same OData/Ticket endpoint and payload type as saveFavouriteProduct;
                // the two differ only in how they build the request.
                val url = UrlHelper.concat(baseUrl, "OData/Ticket")
                val response = httpClient.post {
                    url(url)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                val value = response.body<PersonalizationTicket>()
                // Only an IResponse can carry an error. For other types responseError is null and
                // the decoded ticket is returned.
                val responseError = if (value is IResponse) value.error else null
                if (responseError != null) {
                    Result.error(TicketingError(responseError.messageID, responseError.message))
                } else {
                    Result.success(value)
                }
            } catch (e: SocketTimeoutException) {
                // The timeout catches come first because the timeout types are IOException
                // subclasses on the JVM.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(e) { "Network error" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // Client and server errors are passed on with their HTTP status code
                if (e.response.status.value in 400..<600) {
                    // 400..<600 is the same range as 400..599, so a 409 becomes a CommonError with
                    // code 409. This branch does not log.
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: CancellationException) {
                // Rethrown before the Throwable catch so that cancellation is not reported as an
                // error.
                throw e
            } catch (e: Throwable) {
                // Any other exception or Error ends as InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Posts a PersonalizationTicket as JSON with a bearer token to OData/Ticket under baseUrl
         * and returns the response body decoded as a PersonalizationTicket. Failures come back as
         * Result.error, and only cancellation is thrown.
         */
        suspend fun saveFavouriteProduct(
            body: PersonalizationTicket,
            baseUrl: String,
            accessToken: String
        ): Result<PersonalizationTicket> {
            return try {
                val url = UrlHelper.concat(
                    baseUrl,
                    "OData/Ticket"
                )

                val response = httpClient.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<PersonalizationTicket>()

                // When the body is an IResponse with its error set, messageID and message become a
                // TicketingError; every other body is a success.
                if (response is IResponse && response.error != null) {
                    Result.error(TicketingError(response.error.messageID, response.error.message))
                } else {
                    Result.success(response)
                }
            } catch (e: SocketTimeoutException) {
                // Timeouts are caught before IOException, their JVM supertype, so they give
                // RequestTimeOut.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Other I/O failures map to NoInternetConnection.
                belteriaLogger.error(e) { "IO error" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JSON conversion error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) { // 4xx and 5xx status codes
                // The status is passed on for 400..599, so a 500 gives a CommonError with code
                // 500. Anything else is InternalError. No log is written.
                if (e.response.status.value in 400..599)
                    Result.error(CommonError(e.response.status.value, ""))
                else
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (e: CancellationException) {
                // Cancellation is rethrown ahead of the Throwable catch.
                throw e
            } catch (e: Throwable) {
                // Anything unmatched is logged and becomes InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        // Uploads a ticket entitlement as multipart form data and maps the outcome, including
        // the failures, to a Result.
        suspend fun uploadTicketEntitlement(
            uploadData: EntitlementUploadData,
            baseUrl: String,
            accessToken: String,
        ): Result<UploadTicketEntitlementImageRequest.Response> = try {
            // The endpoint is TicketEntitlement directly under baseUrl, without the OData prefix
            // that the entitlement reads use.
            val url = UrlHelper.concat(baseUrl, "TicketEntitlement")

            // formData receives the parts that UploadTicketEntitlementFormData builds from
            // uploadData. MultiPartFormDataContent supplies its own multipart content type with a
            // boundary, so no contentType call is needed. The answer is decoded as JSON.
            val response: UploadTicketEntitlementImageRequest.Response = httpClient.post(url) {
                setBody(
                    MultiPartFormDataContent(formData(UploadTicketEntitlementFormData(uploadData))),
                )
                bearerAuth(accessToken)
            }.body()
            // A set error in an IResponse becomes a TicketingError. Otherwise, and for
            // non-IResponse types, the decoded response is the success value.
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
            // The timeout catches precede IOException because the timeout types derive from it on
            // the JVM.
            belteriaLogger.error(ex) { "Socket timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (ex: ConnectTimeoutException) {
            belteriaLogger.error(ex) { "Connect timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (ex: HttpRequestTimeoutException) {
            belteriaLogger.error(ex) { "Request timeout" }
            Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (ex: IOException) {
            // Other I/O failures give NoInternetConnection.
            belteriaLogger.error(ex) { "No internet connection" }
            Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
        } catch (ex: JsonConvertException) {
            belteriaLogger.error(ex) { "JSON conversion failed" }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (ex: SerializationException) {
            belteriaLogger.error(ex) { "Serialization failed" }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (ex: ResponseException) {
            // 400 until 600 equals 400..599, so a 413 gives a CommonError with code 413. Other
            // statuses give InternalError, without a log.
            if ((ex.response.status.value) in 400 until 600) {
                Result.error(CommonError(ex.response.status.value, ""))
            } else {
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        } catch (ex: CancellationException) {
            // Rethrown before the Throwable catch so that cancellation propagates.
            throw ex
        } catch (ex: Throwable) {
            // Any other exception or Error is logged and becomes InternalError.
            belteriaLogger.error(ex) { "Unknown error" }
            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }
    }

    /**
     * Holds the single product list call, which sends no token.
     */
    object ProductListModule {
        /**
         * Fetches the product list from fullUrl without a token and maps the body, or any failure,
         * to a Result; only cancellation is thrown.
         */
        suspend fun requestProductList(fullUrl: String): Result<ProductListRequest.Response> {

            // Logs the URL before the timestamp is added to it.
            belteriaLogger.debug { "Requesting product list: $fullUrl" }

            try {
                // The current time in seconds is appended to the URL
                val response: ProductListRequest.Response =
                    httpClient.get(fullUrl + "?_" + DateTime().secondsSince1970) {
                        // Tags only this request with disableLoggingAttributeKey set to true. The
                        // URL is fullUrl followed by ?_ and the current seconds, so a call at
                        // second 1000 requests fullUrl?_1000, and calls in different seconds get
                        // different URLs. The response type exposes error directly, so error is
                        // read without an IResponse check.
                        attributes.put(disableLoggingAttributeKey, true)
                    }.body()
                // If error?
                response.error
                    ?.let { return Result.error(TicketingError(it.messageID, it.message)) }
                // No error return results
                return Result.success(response)
            } catch (ste: SocketTimeoutException) {
                // Timeouts come before IOException, which they extend on the JVM, so they are
                // reported as RequestTimeOut.
                belteriaLogger.error(ste) { "Socket timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (cte: ConnectTimeoutException) {
                belteriaLogger.error(cte) { "Connect timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (rte: HttpRequestTimeoutException) {
                belteriaLogger.error(rte) { "Request timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ce: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(ce) { "Connection error" }
                return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (syn: JsonConvertException) {
                belteriaLogger.error(syn) { "Invalid JSON response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (syn: SerializationException) {
                belteriaLogger.error(syn) { "Response could not be deserialized" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (re: ResponseException) {
                // A status in 400..599 is kept, so a 404 gives a CommonError with code 404. Other
                // statuses give InternalError, without logging.
                return when (re.response.status.value) {
                    in 400..599 -> Result.error(CommonError(re.response.status.value, ""))
                    else -> Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown ahead of the Throwable catch.
                throw e
            } catch (e: Throwable) {
                // Anything unmatched is logged and reported as InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }

    /**
    * Holds the network requests of the TicketShop-API.
    * */
    object TicketShopModule {
        // Posts the activation request and maps each failure to a logged, typed error result.
        suspend fun activateTicket(
            body: ActivateTicketRequest.Payload,
            accessToken: String,
            baseUrl: String?
        ): Result<ActivateTicketRequest.Response> {
            try {
                // baseUrl is nullable here and is passed to UrlHelper.concat as it is.
                val url = UrlHelper.concat(baseUrl, "Shop/Activation")

                // Returning the let result returns from the whole function. The payload is sent as
                // JSON with the bearer token, and the answer is decoded as
                // ActivateTicketRequest.Response.
                return httpClient.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<ActivateTicketRequest.Response>().let { response ->
                    val error = (response as? IResponse)?.error
                    // An IResponse with its error set becomes a TicketingError. Non-IResponse
                    // bodies leave error null and succeed.
                    when {
                        error != null -> Result.error(
                            TicketingError(
                                error.messageID,
                                error.message
                            )
                        )

                        else -> Result.success(response)
                    }
                }
            } catch (e: SocketTimeoutException) {
                // The timeout catches come before IOException because on the JVM the timeout types
                // extend it.
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: IOException) {
                // Other I/O failures map to NoInternetConnection.
                belteriaLogger.error(e) { "I/O error" }
                return Result.error(
                    CommonError(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid JSON response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization failed" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: ResponseException) {
                // Client and server errors carry their HTTP status code.
                return when (e.response.status.value) {
                    in 400..599 ->
                        Result.error(CommonError(e.response.status.value, ""))

                    else ->
                        Result.error(
                            TicketingError(
                                TicketingErrorCodes.InternalError.code, "Unknown error"
                            )
                        )
                }
            } catch (e: CancellationException) {
                // Rethrown ahead of the Throwable catch so that cancellation is not reported as
                // InternalError.
                throw e
            } catch (e: Throwable) {
                // Any other exception or Error is logged and becomes InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

        /**
         * Posts the optional payload as JSON with the bearer token to the Shop/CancelSubscripton
         * path under baseUrl. It returns the decoded answer or a mapped error, and only
         * cancellation is thrown.
         */
        suspend fun cancelSubscription(
            body: CancelSubscriptionRequest.Payload?,
            accessToken: String,
            baseUrl: String,
        ): Result<CancelSubscriptionRequest.Response> {

            try {
                // The URL is set inside the builder, and the body is decoded through the
                // response's call.
                val response = httpClient.post {
                    url(UrlHelper.concat(baseUrl, "Shop/CancelSubscripton"))
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.call.body<CancelSubscriptionRequest.Response>()

                if(response is IResponse) {
                    // For an IResponse, the when on its error decides. The success return below
                    // handles types that do not implement IResponse.
                    return when (val error = response.error) {
                        null -> {
                            Result.success(response)
                        }

                        else -> {

                            Result.error(
                                TicketingError(
                                    error.messageID,
                                    error.message,
                                )
                            )
                        }
                    }
                }

                return Result.success(response)
            } catch (exception: SocketTimeoutException) {
                // Timeouts are matched before IOException, their JVM supertype, so they yield
                // RequestTimeOut.
                belteriaLogger.error(
                    exception
                ) { "Socket timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (exception: ConnectTimeoutException) {
                belteriaLogger.error(
                    exception
                ) { "Connect timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (exception: HttpRequestTimeoutException) {
                belteriaLogger.error(
                    exception
                ) { "Request timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (exception: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(
                    exception
                ) { "Network error" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (exception: JsonConvertException) {
                belteriaLogger.error(
                    exception
                ) { "Invalid JSON response" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (exception: SerializationException) {
                belteriaLogger.error(
                    exception
                ) { "Serialization error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (exception: ResponseException) {
                // A status in 400..599 is kept, so a 404 gives a CommonError with code 404. Other
                // statuses give InternalError, and neither is logged.
                return when (exception.response.status.value) {
                    in 400..599 -> {
                        Result.error(
                            CommonError(
                                exception.response.status.value,
                                ""
                            )
                        )
                    }
                    else -> {
                        Result.error(
                            TicketingError(
                                TicketingErrorCodes.InternalError.code,
                                "Unknown error"
                            )
                        )
                    }
                }
            } catch (exception: CancellationException) {
                // Kept before the Throwable catch so that cancellation propagates.
                throw exception
            } catch (exception: Throwable) {
                // Anything unmatched is logged and becomes InternalError.
                belteriaLogger.error(
                    exception
                ) { "Unknown error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }

        /**
         * Posts the optional payload as JSON with the bearer token to Shop/CreateCiBoOrder under a
         * nullable baseUrl. The decoded response or a mapped error comes back, and only
         * cancellation is thrown.
         */
        suspend fun createCiBoOrder(
            body: CreateCiBoOrderRequest.Payload?,
            accessToken: String,
            baseUrl: String?
        ): Result<CreateCiBoOrderRequest.Response> {
            try {
                // post takes the URL by its urlString parameter name; the answer is decoded into
                // CreateCiBoOrderRequest.Response inside the try.
                val response = httpClient.post(
                    urlString = UrlHelper.concat(
                        baseUrl,
                        "Shop/CreateCiBoOrder"
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<CreateCiBoOrderRequest.Response>()
                // An error object inside a successful response is reported as a ticketing error
                if (response is IResponse) {
                    val error = response.error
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
                // Timeout types precede IOException, which they extend on the JVM.
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(e) { "No internet connection" }
                return Result.error(
                    CommonError(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: ResponseException) {
                // A 4xx or 5xx keeps its status, so a 422 gives a CommonError with code 422. Other
                // statuses give InternalError. This branch does not log.
                return if (e.response.status.value in 400..599) {
                    Result.error(
                        CommonError(e.response.status.value, "")
                    )
                } else {
                    Result.error(
                        TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown ahead of the Throwable catch so that cancellation propagates.
                throw e
            } catch (e: Throwable) {
                // Any other exception or Error is logged and becomes InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

        // handleResponse maps network, parsing and API errors to a failed Result
        suspend fun createOrder(
            body: CreateOrderRequest.Payload?,
            accessToken: String,
            baseUrl: String,
        ): Result<CreateOrderRequest.Response> =
            handleResponse {
                // The lambda only sends the request and returns the HttpResponse. The top-level
                // handleResponse decodes it into CreateOrderRequest.Response, the type taken from
                // the declared return type, and maps its error field and any exception. The
                // nullable body is passed to setBody as it is.
                httpClient.post(UrlHelper.concat(baseUrl, "Shop/CreateOrder")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
            }

        // Posts an order result to the shop and maps failures to error results.
        suspend fun createOrderResult(
            body: CreateOrderResultPayload,
            accessToken: String,
            baseUrl: String
        ): Result<CreateOrderRequest.Response> {

            return try {
                // Posts the CreateOrderResultPayload as JSON with the bearer token. The answer is
                // decoded into the same CreateOrderRequest.Response type that createOrder returns.
                val response = httpClient.post(
                    UrlHelper.concat(baseUrl, "Shop/CreatOrderResult")
                ) {
                    contentType(ContentType.Application.Json)

                    setBody(body)


                    bearerAuth(accessToken)
                }
                 // The returns inside let exit the whole function, so the try expression's value
                 // only comes from the catch branches.
                 response.body<CreateOrderRequest.Response>().let {  res ->

                       if (res is IResponse) {
                           // A set error in an IResponse returns a TicketingError early; otherwise
                           // the decoded response is the success value.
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
                // The timeout catches must stay above IOException, their JVM supertype. The
                // connect timeout logs the same text as the socket timeout.
                belteriaLogger.error(e) { "Socket TimeOut" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Socket TimeOut" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "HttpRequest Timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(e) { "java.io.IOException, NoInternetConnection" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JsonConvertException, InvalidResponse" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "SerializationException, InvalidResponse" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // A status in 400..599 is kept, so a 401 gives a CommonError with code 401. Other
                // statuses give InternalError, without a log.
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

            } catch (e: CancellationException) {
                // Rethrown before the Throwable catch so that cancellation propagates.
                throw e
            } catch (e: Throwable) {
                // Anything unmatched is logged and becomes InternalError.
                belteriaLogger.error(e) { "InternalError" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Executes a network request that fetches the changes of the orders given in the payload and
         * returns the response in a result wrapper.
         *
         * @param body containing the orders to check.
         * @param accessToken of the current user as a bearer token.
         * @param baseUrl the base URL the request path is appended to.
         *
         * @return a [Result] wrapper around the response.
         * */
        suspend fun requestOrdersModified(
            body: OrderModifiedRequest.Payload?,
            accessToken: String,
            baseUrl: String
        ) : Result<OrderModifiedRequest.Response> {
            try {
                // Uses request with the method set to Post in the builder. The payload is sent as
                // JSON with the bearer token to Shop/OrderModified under baseUrl.
                val httpResponse: HttpResponse = httpClient.request(UrlHelper.concat(baseUrl, "Shop/OrderModified")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                    method = HttpMethod.Post
                }

                val response: OrderModifiedRequest.Response = httpResponse.body()

                // Only an IResponse can carry an error. For other types error is null and the
                // decoded response is returned.
                val error: ResponseError? = if (response is IResponse) response.error else null
                return if (error != null) {
                    Result.error(
                        TicketingError(error.messageID, error.message)
                    )
                } else {
                    Result.success(response)
                }
            } catch (exception: SocketTimeoutException) {
                // The three timeout catches come before IOException because they extend it on the
                // JVM.
                belteriaLogger.error(exception) { "Socket timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: ConnectTimeoutException) {
                belteriaLogger.error(exception) { "Connect timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: HttpRequestTimeoutException) {
                belteriaLogger.error(exception) { "Request timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: IOException) {
                // Other I/O failures map to NoInternetConnection.
                belteriaLogger.error(exception) { "IO error" }
                return Result.error(
                    CommonError(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (exception: JsonConvertException) {
                belteriaLogger.error(exception) { "JSON conversion failed" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: SerializationException) {
                belteriaLogger.error(exception) { "Serialization failed" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: ResponseException) {
                // HTTP client and server errors are passed on with their status code.
                when(exception.response.status.value) {
                    in 400..599 -> {
                        // For example, a 500 becomes a CommonError with code 500; this branch
                        // writes no log.
                        return Result.error(
                            CommonError(exception.response.status.value, "")
                        )
                    }
                    else -> {
                        return Result.error(
                            TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                        )
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown before the Throwable catch so that cancellation is not turned into
                // InternalError.
                throw exception
            } catch (exception: Throwable) {
                // Any other exception or Error is logged and becomes InternalError.
                belteriaLogger.error(exception) { "Unknown error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

        /**
         * Posts the payload as JSON with the bearer token to Shop/ListOrdersV2 under a nullable
         * baseUrl. It returns the decoded response or a mapped error, and only cancellation is
         * thrown.
         */
        suspend fun requestListOrdersV2(body: ListOrdersV2Request.Payload, accessToken: String, baseUrl: String?): Result<ListOrdersV2Request.Response> {
            try {
                val response: ListOrdersV2Request.Response =
                    httpClient.post(UrlHelper.concat(baseUrl, "Shop/ListOrdersV2")) {
                        contentType(ContentType.Application.Json)
                        setBody(body)

                        bearerAuth(accessToken)
                    }.body()

                // A set error in an IResponse returns a TicketingError early; otherwise control
                // reaches the success return.
                if (response is IResponse) {
                    response.error?.let {
                        return Result.error(TicketingError(it.messageID, it.message))
                    }
                }
                return Result.success(response)
            } catch (ex: SocketTimeoutException) {
                // The log message is a Pair of CLASS_SIGNATURE and the stack trace of a new
                // Throwable, which records where this catch ran. The caught exception is passed to
                // the logger separately.
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                // Like the socket timeout above, connect and request timeouts are caught before
                // IOException, their JVM supertype, and give RequestTimeOut.
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            }
            catch(ex: HttpRequestTimeoutException){
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            }
            catch (ex: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // Client and server error statuses are passed on as their status code
                return if (ex.response.status.value in 400..599) {
                    // For example, a 409 gives a CommonError with code 409. Statuses outside the
                    // range give InternalError, and no log is written.
                    Result.error(CommonError(ex.response.status.value, ""))
                } else
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (ex: CancellationException) {
                // Rethrown before the Throwable catch so that cancellation propagates.
                throw ex
            } catch (ex: Throwable) {
                // Anything unmatched is logged and becomes InternalError.
                belteriaLogger.error(ex) { CLASS_SIGNATURE to Throwable().stackTraceToString() }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Fetches the payment infos with an authenticated GET on Payment/Customer/PaymentInfos
         * under baseUrl.
         */
        suspend fun requestPaymentInfo(accessToken: String, baseUrl: String): Result<PaymentInfoRequest.Response> {
            // Result.handleResponse takes the already decoded PaymentInfoRequest.Response from the
            // lambda, checks its IResponse error and maps thrown exceptions. It is inline, so the
            // suspending get and body calls run directly in this function.
            return Result.handleResponse {
                httpClient
                    .get(UrlHelper.concat(baseUrl, "Payment/Customer/PaymentInfos")) {
                        bearerAuth(accessToken)
                    }
                    .body<PaymentInfoRequest.Response>()
            }
        }

        /**
         * Posts the payload to "Pdfconverter/Invoice" under baseUrl and turns every outcome into a
         * Result, so callers see no exception from here but a cancellation.
         */
        suspend fun requestPdfInvoice(
            body: PdfInvoiceRequest.Payload,
            accessToken: String,
            baseUrl: String,
        ): Result<PdfInvoiceRequest.Response> {
            try {
                // The payload goes out as JSON with the bearer token, and the answer is decoded
                // into PdfInvoiceRequest.Response inside the try.
                val response = httpClient.post(
                    UrlHelper.concat(
                        baseUrl,
                        "Pdfconverter/Invoice"
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<PdfInvoiceRequest.Response>()
                // The when checks the type. An IResponse with a null error succeeds, one with its
                // error set becomes a TicketingError, and any other type succeeds.
                return when (response) {
                    is IResponse -> {
                        val error = response.error
                        if (error == null) {
                            Result.success(response)
                        } else {
                            Result.error(
                                TicketingError(
                                    error.messageID,
                                    error.message
                                )
                            )
                        }
                    }

                    else -> Result.success(response)
                }
            } catch (e: SocketTimeoutException) {
                // The timeout catches come before IOException, which they extend on the JVM.
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(e) { "I/O error" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JSON conversion error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (e: ResponseException) {
                // A status in 400..599 is kept, so a 404 gives a CommonError with code 404. Other
                // statuses give InternalError. Status failures are not logged.
                return if (e.response.status.value in 400..599) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    ))
                }
            } catch (e: CancellationException) {
                // Rethrown ahead of the Throwable catch so that cancellation propagates.
                throw e
            } catch (e: Throwable) {
                // Any other exception or Error is logged and becomes InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "Unknown error"
                ))
            }
        }

        /**
         * Posts the payload as JSON with the bearer token to Shop/PriceDetailOrder under baseUrl.
         * The lambda decodes the answer itself, and Result.handleResponse checks its IResponse
         * error and maps exceptions, rethrowing only cancellation.
         */
        suspend fun requestPriceDetailOrder(
            body: PriceDetailOrder.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<PriceDetailOrder.Response> = Result.handleResponse {
            httpClient.post(UrlHelper.concat(baseUrl, "Shop/PriceDetailOrder")) {
                contentType(ContentType.Application.Json)
                setBody(body)
                bearerAuth(accessToken)
            }.body<PriceDetailOrder.Response>()
        }

        /**
         * Posts the payload as JSON with the bearer token to Shop/QRCode under baseUrl and returns
         * the decoded QRCodeRequest.Response or a mapped error; only cancellation is thrown.
         */
        suspend fun requestQRCode(
            body: QRCodeRequest.Payload,
            accessToken: String,
            baseUrl: String,
        ): Result<QRCodeRequest.Response> {
            return try {
                val response = httpClient.post(
                    urlString = UrlHelper.concat(baseUrl, "Shop/QRCode"),
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<QRCodeRequest.Response>()

                // A response carrying an error object is mapped to a ticketing error
                if (response is IResponse) {
                    val error = response.error
                    if (error == null) {
                        Result.success(response)
                    } else {
                        Result.error(
                            TicketingError(
                                error.messageID,
                                error.message
                            )
                        )
                    }
                } else {
                    Result.success(response)
                }
            } catch (ex: SocketTimeoutException) {
                // Each log message names this function and the exception type. Timeouts are caught
                // before IOException, their JVM supertype, so they give RequestTimeOut.
                belteriaLogger.error(ex) { "requestQRCode: SocketTimeoutException" }
                Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "requestQRCode: ConnectTimeoutException" }
                Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "requestQRCode: HttpRequestTimeoutException" }
                Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (ex: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(ex) { "requestQRCode: IOException" }
                Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )

            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "requestQRCode: JsonConvertException" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "requestQRCode: SerializationException" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (ex: ResponseException) {
                // A status in 400..599 is kept, so a 400 gives a CommonError with code 400. Other
                // statuses give InternalError, without logging.
                when (ex.response.status.value) {
                    in 400..599 -> Result.error(
                        CommonError(
                            ex.response.status.value,
                            ""
                        )
                    )

                    else -> Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (ex: CancellationException) {
                // Cancellation is rethrown ahead of the Throwable catch.
                throw ex
            } catch (ex: Throwable) {
                // Anything unmatched is logged and reported as InternalError.
                belteriaLogger.error(ex) { "requestQRCode: Failed with unknown Error" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }

        /**
         * Fetches the quota tickets with an authenticated GET on Shop/QuotaTicket under baseUrl.
         * The lambda returns a Result of its own, so Result.handleResponse runs with T set to
         * Result<QuotaTicket.Response> and yields a Result of a Result, which getOrElse then
         * flattens.
         */
        suspend fun requestQuotaTickets(
            accessToken: String,
            baseUrl: String
        ): Result<QuotaTicket.Response> =
            Result.handleResponse<Result<QuotaTicket.Response>> {
                // Decoding happens in the lambda, so parse and transport exceptions propagate to
                // Result.handleResponse, which maps them to a failed outer Result.
                val response = httpClient
                    .get(UrlHelper.concat(baseUrl, "Shop/QuotaTicket")) {
                        bearerAuth(accessToken)
                    }.body<QuotaTicket.Response>()

                // A server-side error can be reported inside an otherwise successful response
                if (response is IResponse) {
                    val error = response.error
                    if (error != null) {
                        // return@handleResponse ends only the lambda. The outer call gets an inner
                        // failure as its value, so the outer Result is a success and getOrElse
                        // hands back that inner failure.
                        return@handleResponse Result.error(
                            TicketingError(error.messageID, error.message)
                        )
                    }
                }
                // A Result is not an IResponse, so Result.handleResponse treats any inner Result
                // as a success. On an outer failure, getOrElse rebuilds Result.failure around the
                // same ErrorException, so errorOrNull still finds the mapped error. A timeout, for
                // example, ends as RequestTimeOut.
                Result.success(response)
            }.getOrElse { Result.failure(it) }

        // Posts the subscription contract end payload and maps every failure to an error result.
        suspend fun requestSubscriptionContractEnd(
            body: SubscriptionContractEndRequest.Payload,
            accessToken: String,
            baseUrl: String,
        ): Result<SubscriptionContractEndRequest.Response> {
            try {
                // The payload goes out as JSON with the bearer token to
                // Shop/SubscriptionContractEnd under baseUrl; decoding into the response type
                // happens inside the try.
                val response = httpClient.post(UrlHelper.concat(baseUrl, "Shop/SubscriptionContractEnd")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<SubscriptionContractEndRequest.Response>()

                // A set error in an IResponse returns a TicketingError early; every other decoded
                // response is the success value.
                if (response is IResponse) {
                    val error = response.error
                    if (error != null) {
                        return Result.error(TicketingError(error.messageID, error.message))
                    }
                }
                return Result.success(response)
            } catch (e: SocketTimeoutException) {
                // The timeout catches stay above IOException, which the timeout types extend on
                // the JVM.
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(
                    CommonError(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(e) { "IO error" }
                return Result.error(
                    CommonError(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid JSON response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: ResponseException) {
                // A status in 400..599 is kept, so a 403 gives a CommonError with code 403. Other
                // statuses give InternalError. This branch does not log.
                return if (e.response.status.value in 400..599) {
                    Result.error(
                        CommonError(e.response.status.value, "")
                    )
                } else {
                    Result.error(
                        TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown ahead of the Throwable catch so that cancellation propagates.
                throw e
            } catch (e: Throwable) {
                // Any other exception or Error is logged and becomes InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                // unknown exception occured
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

        // Sends the subscription info request and maps the response or any failure to a Result.
        suspend fun requestSubscriptionInfo(
            body: SubscriptionInfoRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<SubscriptionInfoRequest.Response> {
            try {
                // An authenticated JSON POST to Shop/SubscriptionInfo under baseUrl, decoded into
                // SubscriptionInfoRequest.Response inside the try.
                val response = httpClient.post(
                    UrlHelper.concat(
                        baseUrl,
                        "Shop/SubscriptionInfo"
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<SubscriptionInfoRequest.Response>()

                // The when checks the type. For an IResponse, a set error gives a TicketingError
                // and a null one a success; other types are a success.
                return when (response) {
                    is IResponse -> {
                        response.error?.let { error ->
                            Result.error(
                                TicketingError(error.messageID, error.message)
                            )
                        } ?: Result.success(response)
                    }

                    else -> Result.success(response)
                }

            } catch (e: SocketTimeoutException) {
                // Timeouts are caught before IOException, their supertype on the JVM, so they give
                // RequestTimeOut.
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (e: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(e) { "Network error" }
                return Result.error(
                    CommonError(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid JSON response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            }catch (e: ResponseException) {

                // A status in 400..599 is kept, so a 401 gives a CommonError with code 401. Other
                // statuses give InternalError, and no log is written.
                return if (e.response.status.value in 400..599) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown before the Throwable catch so that cancellation propagates.
                throw e
            } catch (e: Throwable) {
                // Anything unmatched is logged and becomes InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }

        /**
         * Posts [body] to the voucher status endpoint below [baseUrl], authorized by [accessToken].
         * Errors reported in the response and failures of the request are mapped to a failed result.
         */
        suspend fun requestVoucherStatus(
            body: VoucherStatusRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<VoucherStatusRequest.Response> {
            return try {
                // The endpoint is GetVoucherStatus directly under baseUrl, without the Shop prefix
                // that most calls in this module use.
                val fullUrl = UrlHelper.concat(baseUrl, "GetVoucherStatus")

                val res: VoucherStatusRequest.Response = httpClient.post(fullUrl) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body()
                // For an IResponse, a set error becomes a TicketingError and a null one a success.
                // Other response types are a success.
                if (res is IResponse) {
                    val error = res.error
                    if (error != null) {
                        Result.error(
                            TicketingError(
                                code = error.messageID,
                                message = error.message
                            )
                        )
                    } else {
                        Result.success(res)
                    }
                } else {
                    Result.success(res)
                }
            }
            catch (e: SocketTimeoutException) {
                // The timeout catches precede IOException, which the timeout types extend on the
                // JVM.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(e) { "IO error" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid JSON response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization failed" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            }  catch (e: ResponseException) {
                // A status in 400..599 is kept, so a 404 gives a CommonError with code 404. Other
                // statuses give InternalError, without logging.
                if (e.response.status.value in 400..599) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            }
            catch (e: CancellationException) {
                // Rethrown ahead of the Throwable catch so that cancellation propagates.
                throw e
            }
            catch (e: Throwable) {
                // Any other exception or Error is logged and becomes InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Calls Customer/CheckDeleteDependencies under baseUrl with an authenticated POST. Unlike
         * the other functions, it catches only cancellation and Throwable and hands every other
         * failure to handleError.
         */
        suspend fun requestCheckDeleteDependencies(
            accessToken: String,
            baseUrl: String,
        ): Result<CheckDeleteDependencies.Response> {
            return try {
                val url = UrlHelper.concat(
                    baseUrl,
                    "Customer/CheckDeleteDependencies"
                )

                val response = httpClient.post(url) {
                    contentType(ContentType.Application.Json)
                    // The body is the literal text {}, sent with a JSON content type.
                    setBody("{}")
                    bearerAuth(accessToken)
                }.body<CheckDeleteDependencies.Response>()

                // check if response carries an error (smth went wrong on the server side)
                if (response is IResponse) {
                    // An IResponse with its error set becomes a TicketingError; anything else is
                    // the success value.
                    response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (err: CancellationException) {
                // Must come before the Throwable catch: handleError has no cancellation branch and
                // would map cancellation to InternalError.
                throw err
            } catch (err: Throwable) {
                // handleError takes its T from this function's return type.
                return handleError(err)
            }
        }

        // maps a failed request to an error result
        private fun <T> handleError(err: Throwable): Result<T> {
            // Private to this module and called only from requestCheckDeleteDependencies. The when
            // branches are tested in order, so the three timeout types must stay above
            // IOException, their JVM supertype, or timeouts would be reported as
            // NoInternetConnection. Callers must rethrow CancellationException before calling.
            return when (err) {
                is SocketTimeoutException -> {
                    belteriaLogger.error(err) { "Socket timeout" }
                    Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                }
                is ConnectTimeoutException -> {
                    belteriaLogger.error(err) { "Connect timeout" }
                    Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                }
                is HttpRequestTimeoutException -> {
                    belteriaLogger.error(err) { "Request timeout" }
                    Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
                }
                is IOException -> {
                    // Other I/O failures give NoInternetConnection.
                    belteriaLogger.error(err) { "IO error" }
                    Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
                }
                is JsonConvertException -> {
                    belteriaLogger.error(err) { "Json convert error" }
                    Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
                }
                is SerializationException -> {
                    belteriaLogger.error(err) { "Serialization error" }
                    Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
                }
                is ResponseException -> {
                    // A status in 400..599 is kept as the code, so a 404 gives a CommonError with
                    // code 404. Other statuses give InternalError, without logging.
                    if (err.response.status.value in 400..599) {
                        Result.error(CommonError(err.response.status.value, ""))
                    } else {
                        Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                    }
                }
                else -> {
                    // Everything unmatched is logged and reported as InternalError.
                    belteriaLogger.error(err) { "Unknown error" }
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            }
        }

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
          // The only payload is the identifier, wrapped in AddHomezone.Payload and sent as JSON
          // with the bearer token.
          setBody(AddHomezone.Payload(homezoneIdentifier))
          bearerAuth(accessToken)
        }.body()
        // A set error in an IResponse returns a TicketingError early; otherwise the decoded
        // response is the success value.
        if (response is IResponse) {
          val error = response.error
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
        // The timeout catches precede IOException, which they extend on the JVM, so they give
        // RequestTimeOut.
        belteriaLogger.error(e) { "Socket timeout" }
        return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (e: ConnectTimeoutException) {
        belteriaLogger.error(e) { "Connect timeout" }
        return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (e: HttpRequestTimeoutException) {
        belteriaLogger.error(e) { "Request timeout" }
        return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (e: IOException) {
        // Other I/O failures give NoInternetConnection.
        belteriaLogger.error(e) { "Network error" }
        return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
      } catch (e: JsonConvertException) {
        belteriaLogger.error(e) { "Could not convert response" }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
      } catch (e: SerializationException) {
        belteriaLogger.error(e) { "Could not deserialize response" }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
      } catch (e: ResponseException) {
        // A status in 400..599 is kept, so a 409 gives a CommonError with code 409. Other statuses
        // give InternalError. This branch does not log.
        return if (e.response.status.value in 400..599) {
          Result.error(CommonError(e.response.status.value, ""))
        } else {
          Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }
      } catch (e: CancellationException) {
        // Rethrown ahead of the Throwable catch so that cancellation propagates.
        throw e
      } catch (e: Throwable) {
        // Any other exception or Error is logged and becomes InternalError.
        belteriaLogger.error(e) { "Unknown error" }
        return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
      }
    }

        /**
         * Sends the homezone identifier as JSON with the access token as a bearer token.
         * Only a cancellation escapes: each failure comes back as Result.error.
         */
        suspend fun disableMyHomezone(
            accessToken: String,
            baseUrl: String,
            homezoneIdentifier: String,
        ): Result<DisableHomezone.Response> {

            return try {
                // Posts to Homezones/DisableMyHomezone under baseUrl; the payload holds only the
                // identifier.
                val urlString = UrlHelper.concat(baseUrl, "Homezones/DisableMyHomezone")

                val response = httpClient.post(urlString) {
                    contentType(ContentType.Application.Json)

                    setBody(
                        DisableHomezone.Payload(
                            homezoneIdentifier
                        )
                    )

                    bearerAuth(accessToken)
                }.body<DisableHomezone.Response>()

                // An IResponse with its error set becomes a TicketingError, and otherwise run
                // yields the success. Non-IResponse types always succeed.
                if (response is IResponse) {
                    response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: run {
                        Result.success(response)
                    }
                } else {
                    Result.success(response)
                }
            } catch (e: SocketTimeoutException) {
                // Timeouts are caught before IOException, their JVM supertype.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(e) { "Network error" }
                Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JSON conversion failed" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization failed" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // A status in 400..599 is kept, so a 404 gives a CommonError with code 404. Other
                // statuses give InternalError, without logging.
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
            } catch (e: CancellationException) {
                // Rethrown before the Throwable catch so that cancellation propagates.
                throw e
            } catch (e: Throwable) {
                // Anything unmatched is logged and becomes InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }

        /**
         * Calls Homezones/GetMyHomezones under baseUrl with an authenticated POST of the literal
         * body {}, decoding the answer as a JSON list of Homezone.
         */
        suspend fun getMyHomezones (
            accessToken: String,
            baseUrl: String
        ): Result<List<Homezone>> {
            try {
                val url = UrlHelper.concat(baseUrl, "Homezones/GetMyHomezones")

                val response: HttpResponse = httpClient.post(url) {
                    bearerAuth(accessToken)
                    contentType(ContentType.Application.Json)
                    setBody("{}")
                }
                // Decoding a list happens inside the try, so a body that is not a list of Homezone
                // is reported as InvalidResponse.
                val homezones: List<Homezone> = response.call.body()
                // Responses that carry an error payload are mapped to a ticketing error
                if (homezones is IResponse) {
                    val responseError = homezones.error
                    if (responseError != null) {
                        return Result.error(TicketingError(responseError.messageID, responseError.message))
                    }
                }
                return Result.success(homezones)
            } catch (e: SocketTimeoutException) {
                // Timeouts come before IOException, which they extend on the JVM.
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Other I/O failures give NoInternetConnection.
                belteriaLogger.error(e) { "No internet connection" }
                return Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // A status in 400..599 is kept, so a 401 gives a CommonError with code 401. Other
                // statuses give InternalError, without logging.
                return if (e.response.status.value in 400..599) {
                    Result.error(CommonError(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: CancellationException) {
                // Rethrown ahead of the Throwable catch so that cancellation propagates.
                throw e
            } catch (e: Throwable) {
                // Any other exception or Error is logged and becomes InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Calls Homezones/GetHomezoneList under baseUrl with an authenticated GET, unlike
         * getMyHomezones, which POSTs, and decodes a JSON list of Homezone.
         */
        suspend fun getHomezoneList(
            accessToken: String,
            baseUrl: String
        ): Result<List<Homezone>> {

            try {
                val urlStr = UrlHelper.concat(
                    baseUrl = baseUrl,
                    endPoint = "Homezones/GetHomezoneList"
                )

                val response: HttpResponse = httpClient.request(urlStr) {
                    bearerAuth(accessToken)
                    method = HttpMethod.Get
                }

                // Decoded inside the try, so a body that is not a list of Homezone is reported as
                // InvalidResponse.
                val responseBody: List<Homezone> = response.body()
                if (responseBody is IResponse) {
                    responseBody.error?.let {
                        return Result.error(
                            TicketingError(
                                code = it.messageID,
                                message = it.message
                            )
                        )
                    }
                }
                return Result.success(responseBody)
            } catch (exception: SocketTimeoutException) {
                // Each log message starts with the exception type and adds its message. Timeouts
                // are caught before IOException, their JVM supertype.
                belteriaLogger.error(exception) { "SocketTimeoutException: ${exception.message}" }
                return Result.error(
                    CommonError(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        message = ""
                    )
                )
            } catch (exception: ConnectTimeoutException) {
                belteriaLogger.error(exception) { "ConnectTimeoutException: ${exception.message}" }
                return Result.error(
                    CommonError(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        message = ""
                    )
                )
            } catch (exception: HttpRequestTimeoutException) {
                belteriaLogger.error(exception) { "HttpRequestTimeoutException: ${exception.message}" }
                return Result.error(
                    CommonError(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        message = ""
                    )
                )
            } catch (exception: IOException) {
                // No internet ???
                belteriaLogger.error(exception) { "IOException: ${exception.message}" }
                // Any I/O failure not matched above gives NoInternetConnection.
                return Result.error(
                    CommonError(
                        code = CommonErrorCodes.NoInternetConnection.code,
                        message = ""
                    )
                )
            } catch (exception: JsonConvertException) {
                belteriaLogger.error(exception) { "JsonConvertException: ${exception.message}" }
                return Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InvalidResponse.code,
                        message = ""
                    )
                )
            } catch (exception: SerializationException) {
                belteriaLogger.error(exception) { "SerializationException: ${exception.message}" }
                return Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InvalidResponse.code,
                        message = ""
                    )
                )
            } catch (exception: ResponseException) {
                // 400 - 599 HTTP error status
                if (exception.response.status.value in 400..599) {
                    // For example, a 403 becomes a CommonError with code 403. Statuses outside
                    // 400..599 give InternalError, and this branch writes no log.
                    return Result.error(
                        CommonError(
                            code = exception.response.status.value,
                            message = ""
                        )
                    )
                } else {
                    return Result.error(
                        TicketingError(
                            code = TicketingErrorCodes.InternalError.code,
                            message = "Unknown error"
                        )
                    )
                }
            } catch (exception: CancellationException) {
                // Rethrown ahead of the Throwable catch so that cancellation propagates.
                throw exception
            } catch (exception: Throwable) {
                // Other unspecified exception
                belteriaLogger.error(exception) { "Other unspecified exception: ${exception.message}" }
                // Any other exception or Error ends as InternalError with the text Unknown error.
                return Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InternalError.code,
                        message = "Unknown error"
                    )
                )
            }
        }
    }
}
