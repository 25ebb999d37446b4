/*
 * Pairs the request and response bodies of each shop call in one object: Payload is what the
 * client encodes, and Response is what it decodes. Payloads have no defaults, so every field must
 * be given and is always written. Responses default everything, so a body holding only an error
 * decodes and its error can be checked first. Tickets return as PurchasedMyTicket and prices as
 * Price, and orders go out as the Order that an OrderGenerator builds.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.Price
import net.belteria.ticketing.Product
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

object ProductListRequest {
    @Serializable
    data class Response(
        val products: List<Product> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse
}

object PriceDetailOrder {
    @Serializable
    data class Payload(val orders: List<Order>)

    @Serializable
    data class Response(val price: Price? = null, override val error: ResponseError? = null) : IResponse
}

object CreateOrderRequest {
    @Serializable
    data class Payload(val orders: List<Order>)

    /**
     * Missing fields decode as an empty orderId and an orderStatus of -1; the example passes
     * orderId on to CreateOrderResultPayload.
     */
    @Serializable
    data class Response(
        val orderId: String = "",
        val orderStatus: Int = -1,
        val tickets: List<PurchasedMyTicket> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse
}

object CreateCiBoOrderRequest {
    @Serializable
    data class Payload(val origin: String, val destination: String)

    /**
     * ciBoId is a Long and decodes as -1 when absent.
     */
    @Serializable
    data class Response(
        val ciBoId: Long = -1,
        val orderId: String = "",
        override val error: ResponseError? = null
    ) : IResponse
}

object ListOrdersV2Request {
    /**
     * Pages through the user's own tickets; the example asks for skip 0, take 10.
     */
    @Serializable
    data class Payload(val skip: Int, val take: Int)

    @Serializable
    data class Response(
        val tickets: List<PurchasedMyTicket> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse
}

/**
 * DateTime.toString gives since in the expected form: UTC with a trailing Z.
 */
object OrderModifiedRequest {
    /** [since] is ISO 8601 text. */
    @Serializable
    data class Payload(val orderIds: List<String>, val since: String)

    @Serializable
    data class Response(
        val orderIds: List<String> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse
}

/**
 * Answers with a ticket, or null when the body has none.
 */
object ActivateTicketRequest {
    @Serializable
    data class Payload(val orderTicketId: String)

    @Serializable
    data class Response(
        val ticket: PurchasedMyTicket? = null,
        override val error: ResponseError? = null
    ) : IResponse
}

object QRCodeRequest {
    @Serializable
    data class Payload(val orderTicketId: String)

    @Serializable
    data class Response(val barcode: String = "", override val error: ResponseError? = null) : IResponse
}

/**
 * The PDF arrives as text; java.util.Base64 decodes it to bytes, and an empty string means none
 * was sent.
 */
object PdfInvoiceRequest {
    @Serializable
    data class Payload(val orderId: String)

    /** [pdf] is Base64. */
    @Serializable
    data class Response(val pdf: String = "", override val error: ResponseError? = null) : IResponse
}

/**
 * Declares only a Response; no request body is defined for this call.
 */
object QuotaTicket {
    @Serializable
    data class Response(
        val tickets: List<PurchasedMyTicket> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse
}

object SubscriptionInfoRequest {
    @Serializable
    data class Payload(val orderId: String)

    /**
     * Validity bounds stay text; ISO8601Formatter.parse turns readable ones into DateTime.
     */
    @Serializable
    data class Response(
        val validFrom: String = "",
        val validTo: String = "",
        val canceled: Boolean = false,
        override val error: ResponseError? = null
    ) : IResponse
}

object SubscriptionContractEndRequest {
    @Serializable
    data class Payload(val orderId: String)

    @Serializable
    data class Response(val contractEnd: String = "", override val error: ResponseError? = null) : IResponse
}

object CancelSubscriptionRequest {
    @Serializable
    data class Payload(val orderId: String)

    @Serializable
    data class Response(
        val canceled: Boolean = false,
        val contractEnd: String = "",
        override val error: ResponseError? = null
    ) : IResponse
}

object VoucherStatusRequest {
    @Serializable
    data class Payload(val voucherCode: String)

    /**
     * An absent value decodes as null, while valid falls back to false.
     */
    @Serializable
    data class Response(
        val valid: Boolean = false,
        val value: Price? = null,
        override val error: ResponseError? = null
    ) : IResponse
}

object PaymentInfoRequest {
    @Serializable
    data class Response(
        val paymentInfos: List<PaymentInfo> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse

    /**
     * paymentMethod decodes as -1 when missing.
     */
    @Serializable
    data class PaymentInfo(val paymentMethod: Int = -1, val description: String = "")
}

/**
 * No Payload; dependencies decode as an empty list when none are sent.
 */
object CheckDeleteDependencies {
    @Serializable
    data class Response(
        val dependencies: List<String> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse
}
