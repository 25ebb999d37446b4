/*
 * Builds request URLs from a base and an endpoint.
 */
package net.belteria.ticketing.http

/**
 * For example, "a/" with "/b" gives "a/b", and a null base with "b" gives "/b"; spaces anywhere,
 * the base included, become %20.
 */
object UrlHelper {
    /**
     * Joins [baseUrl] and [endPoint] with exactly one `/` between them. Spaces, as in an OData
     * query, are sent as %20: a request line can't hold them.
     */
    fun concat(baseUrl: String?, endPoint: String): String =
        (baseUrl.orEmpty().trimEnd('/') + "/" + endPoint.trimStart('/')).replace(" ", "%20")
}
