/*
 * Response bodies of the OData personalization service: lists sit under value, the total sits
 * under @odata.count, and capitalised field names map through SerialName. Favourites reuse
 * PersonalizationTicket, an entitlement wraps a ticket with approval, usage, status and
 * eligibility text, and an image upload answers with an ID.
 */
package net.belteria.ticketing.http.model.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

object GetFavouriteProductsRequest {
    /**
     * count falls back to 0 when the service leaves it out, whatever value holds.
     */
    @Serializable
    data class Response(
        @SerialName("@odata.count") val count: Int = 0,
        val value: List<PersonalizationTicket> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse
}

object GetTicketEntitlementsRequest {
    @Serializable
    data class Response(
        val value: List<TicketEntitlement> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse

    /**
     * Not an IResponse; errors travel on the enclosing Response.
     */
    @Serializable
    data class TicketEntitlement(
        @SerialName("ID") val id: Int? = null,
        @SerialName("UserID") val userId: String? = null,
        @SerialName("Created") val created: String? = null,
        @SerialName("Annotation") val annotation: String? = null,
        @SerialName("EligibleUntil") val eligibleUntil: String? = null,
        @SerialName("EligibleFrom") val eligibleFrom: String? = null,
        @SerialName("Approved") val approved: Boolean = false,
        @SerialName("Usage") val usage: Int = 0,
        @SerialName("Status") val status: Int = 0,
        @SerialName("Ticket") val ticket: PersonalizationTicket? = null
    )
}

object UploadTicketEntitlementImageRequest {
    @Serializable
    data class Response(
        @SerialName("ID") val id: Int? = null,
        override val error: ResponseError? = null
    ) : IResponse
}
