package net.belteria.ticketing.http

object UrlHelper {
    /** Joins [baseUrl] and [endPoint] with exactly one `/` between them. */
    fun concat(baseUrl: String?, endPoint: String): String =
        baseUrl.orEmpty().trimEnd('/') + "/" + endPoint.trimStart('/')
}
