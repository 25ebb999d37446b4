/*
 * Maps personalization records to OData JSON, with SerialName supplying the capitalised names.
 * Both types implement IResponse and default every field, so a body holding only an error still
 * decodes.
 */
package net.belteria.ticketing.data.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

/** An OData Ticket: [product] holds a Product.toJson() text. Usage 0 is a favourite, 2 an external product. */
@Serializable
data class PersonalizationTicket(
    @SerialName("ID") val id: Int? = null,
    @SerialName("Usage") val usage: Int = 0,
    @SerialName("Created") val created: String? = null,
    @SerialName("Product") val product: String? = null,
    @SerialName("TicketProperty") val ticketProperties: List<TicketProperty>? = null,
    override val error: ResponseError? = null
) : IResponse

/**
 * A named property of a ticket; Name and Value decode as empty strings when missing.
 */
@Serializable
data class TicketProperty(
    @SerialName("ID") val id: Int? = null,
    @SerialName("TicketID") val ticketId: Int? = null,
    @SerialName("Name") val name: String = "",
    @SerialName("Value") val value: String = "",
    override val error: ResponseError? = null
) : IResponse
