/*
 * Holds one purchased ticket as a serializable MyTicket subtype, carrying holder, zone, route,
 * order and price data. Every property has a default, so JSON lacking a field still decodes.
 * toJson and fromJson round-trip through the shared jsonTicketingParser. validityState classifies
 * the ticket against the current clock from its validFrom and validTo strings.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.jsonTicketingParser

/**
 * The redeemedOn, activationFrom and activationUntil timestamps are written and read through
 * ISO8601DateTimeSerializer rather than as plain strings.
 */
@Serializable
data class PurchasedMyTicket(
    var origin: String = "",
    var originName: String = "",
    var destination: String? = null,
    var destinationName: String? = null,
    var areaNumber: String = "",
    var areaName: String = "",
    var zoneName: String = "",
    var zoneId: String = "",
    var targetZoneName: String = "",
    var targetZoneId: String = "",
    var ticketHolderFullName: String = "",
    var ticketHolderDateOfBirth: String = "",
    var ticketHolderGender: String = "",
    var vatRate: Double = 0.0,
    val tariffAreas: List<String> = listOf(),
    val routeAreas: List<RelationArea> = listOf(),
    val eavCode: String = "",
    val ciBoId: Long = -1,
    val tracking: OrderResultTracking? = null,
    val usedQuota: Int = -1,
    val orderNumber: String? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val redeemedOn: DateTime? = null,
    val validityModel: ValidityModel? = null,
    override val ticketName: String = "",
    override val ticketId: String = "",
    override val orderTicketId: String = "",
    override val orderId: String = "",
    override val bookingDate: String = "",
    override val validFrom: String = "",
    override val validTo: String = "",
    override val priceLevel: String = "",
    override val ticketClass: String = "",
    override val currency: String = "EUR",
    override var price: Double = 0.0,
    override var barcode: String = "",
    override val productType: String = "",
    override val orderTicketDetailId: String = "",
    override val tariff: String = "",
    override val productNumber: String = "",
    override val canceled: Boolean = false,
    override val refunded: Boolean = false,
    override val ticketType: String = "",
    override val aboSubType: Int = 0,
    override val authorizationNumber: String = "",
    override var description: String = "",
    override var rawDescriptionMap: Map<String, String>? = null,
    override val orderStatus: Int = -1,
    override val paymentMethod: Int = -1,
    override var termsAndConditions: List<TermsAndConditions>? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    override val activationFrom: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    override val activationUntil: DateTime? = null,
    override val validityShort: String? = null,
    override val validityLong: String? = null,
): MyTicket() {
    override fun toJson(): String {
        // Uses the generated serializer for this concrete class, so all fields here are written,
        // not only those declared on MyTicket.
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str: String): PurchasedMyTicket? {
            return try {
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (ex: Throwable) {
                // Any Throwable, including malformed JSON, becomes null, so callers check for null
                // instead of catching.
                null
            }
        }
    }

    // Recomputed on every read against the clock at that moment, so the result can change between
    // two reads.
    val validityState: MyTicketValidityState get() {
        val instant = DateTime()
        // The !! throws if either date string fails to parse to a value, so read this only when
        // validFrom and validTo are set.
        val validFromDate = ISO8601Formatter.parse(this.validFrom)!!
        val validToDate = ISO8601Formatter.parse(this.validTo)!!

        return when {
            // Example: valid 10:00 to 12:00 gives FUTURE at 09:00, ACTIVE at 11:00 and HISTORIC at
            // 13:00.
            validFromDate > instant -> MyTicketValidityState.FUTURE
            // Both comparisons are strict, so a ticket read exactly at validFrom or validTo falls
            // through to HISTORIC.
            validFromDate < instant && validToDate > instant -> MyTicketValidityState.ACTIVE
            else -> MyTicketValidityState.HISTORIC
        }
    }
}
