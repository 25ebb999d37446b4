/*
 * Marks decoded bodies that may hold a server error beside their data.
 */
package net.belteria.ticketing.http

import net.belteria.ticketing.http.model.ResponseError

/** A response body that can carry the server's error instead of its payload. */
interface IResponse {
    val error: ResponseError?
}
