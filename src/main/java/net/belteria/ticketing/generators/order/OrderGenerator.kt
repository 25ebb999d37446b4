/*
 * Builds the shop Order for a product by copying tariff and efaId and leaving the zones and the
 * purchase detail to two overridable steps. The base takes the areas of the first relation key and
 * sends no purchase detail; VVOOrderGenerator changes these results, efaId included.
 */
package net.belteria.ticketing.generators.order

import net.belteria.ticketing.Product
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.PurchaseTicketDetail
import net.belteria.ticketing.data.shop.RouteArea

data class OrderZoneInfo(val routeAreas: List<RouteArea>)

/** Makes the shop [Order] for a product; a transport association's generator refines the parts. */
open class OrderGenerator {
    open fun generateOrder(product: Product): Order = Order(
        tariff = product.tariff,
        efaId = product.efaId,
        routeAreas = generateZoneInfo(product).routeAreas,
        purchaseTicketDetail = generatePurchaseTicketDetail(product)
    )

    /** The areas of the product's first relation key; none without one. */
    open fun generateZoneInfo(product: Product): OrderZoneInfo = OrderZoneInfo(
        product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas.orEmpty().map { RouteArea(it.id, it.name) }
    )

    open fun generatePurchaseTicketDetail(product: Product): PurchaseTicketDetail? = null
}
