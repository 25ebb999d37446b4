/*
 * The error a server writes into a body: a message id and a text.
 */
package net.belteria.ticketing.http.model

import kotlinx.serialization.Serializable

@Serializable
data class ResponseError(val messageID: Int, val message: String)
