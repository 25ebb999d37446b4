/*
 * Shop order models and the payment result payload. Zones go either straight into routeAreas or
 * into purchaseTicketDetail; VVOOrderGenerator uses the latter once there are more than two areas.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable

@Serializable
data class Order(
    val tariff: String? = null,
    val efaId: String? = null,
    val routeAreas: List<RouteArea> = emptyList(),
    val purchaseTicketDetail: PurchaseTicketDetail? = null
)

@Serializable
data class PurchaseTicketDetail(var routeAreas: List<RouteArea>? = null)

@Serializable
data class RouteArea(val id: String? = null, val name: String? = null)

@Serializable
data class CreateOrderResultPayload(val orderId: String, val success: Boolean)

@Serializable
data class OrderResultTracking(val transactionId: String = "")

@Serializable
data class ValidityModel(val name: String = "")
