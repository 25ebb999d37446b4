/*
 * Sets out, as an abstract class, the fields every kind of user ticket exposes, plus its JSON form
 * and the three validity states. Price, barcode, description, the raw description map and the
 * terms are var, so they can be set after construction; the rest is read-only.
 */
package net.belteria.ticketing.data.shop

import net.belteria.common.util.DateTime
import net.belteria.ticketing.TermsAndConditions

/** A ticket of the user, whatever its source. */
abstract class MyTicket {
    abstract val ticketName: String
    abstract val ticketId: String
    abstract val orderTicketId: String
    abstract val orderId: String
    abstract val bookingDate: String
    /**
     * Validity bounds are text, while the activation bounds are DateTime.
     */
    abstract val validFrom: String
    abstract val validTo: String
    abstract val priceLevel: String
    abstract val ticketClass: String
    abstract val currency: String
    abstract var price: Double
    abstract var barcode: String
    abstract val productType: String
    abstract val orderTicketDetailId: String
    abstract val tariff: String
    abstract val productNumber: String
    abstract val canceled: Boolean
    abstract val refunded: Boolean
    abstract val ticketType: String
    abstract val aboSubType: Int
    abstract val authorizationNumber: String
    abstract var description: String
    abstract var rawDescriptionMap: Map<String, String>?
    abstract val orderStatus: Int
    abstract val paymentMethod: Int
    abstract var termsAndConditions: List<TermsAndConditions>?
    abstract val activationFrom: DateTime?
    abstract val activationUntil: DateTime?
    abstract val validityShort: String?
    abstract val validityLong: String?

    abstract fun toJson(): String
}

/**
 * PurchasedMyTicketTest shows the order: FUTURE before validFrom, ACTIVE until validTo, HISTORIC
 * after.
 */
enum class MyTicketValidityState {
    FUTURE,
    ACTIVE,
    HISTORIC
}
