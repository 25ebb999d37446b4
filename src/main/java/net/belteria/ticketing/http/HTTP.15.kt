package net.belteria.ticketing.http

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import net.belteria.ticketing.http.model.personalization.GetFavouriteProductsRequest

public object HTTP {

    public object PersonalizationModule {
        // Loads the favourite products, newest first; errors are mapped by handleResponse.
        public suspend fun requestFavouriteProducts(
            baseUrl: String,
            accessToken: String
        ): Result<GetFavouriteProductsRequest.Response> =
            handleResponse<GetFavouriteProductsRequest.Response> {
                // Each \$ keeps Kotlin from reading $count, $filter and so on as string templates;
                // the query also asks the server for a total count.
                httpClient.get(
                    UrlHelper.concat(
                        baseUrl,
                        "/OData/Ticket/?\$count=true&\$filter=(Usage eq 0)&\$orderby=Created desc&\$skip=0"
                    )
                ) {
                    // Sends the token as an "Authorization: Bearer" header.
                    bearerAuth(accessToken)
                }
            }
    }

}
