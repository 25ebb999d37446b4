package net.belteria.ticketing.http

import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import net.belteria.ticketing.http.model.efa.StopZoneRequest

@Suppress("TooManyFunctions")
internal object HTTP {

    internal object EfaModule {

        // Fetches a stop zone; failures are mapped to error results by handleResponse.
        suspend fun requestStopZone(url: String): Result<StopZoneRequest.Response> = handleResponse {
            httpClient.request {
                // The argument is the String parameter, because a local name takes precedence over
                // the builder's url property.
                url(url)
                method = HttpMethod.Get
            }
        }

    }

}
