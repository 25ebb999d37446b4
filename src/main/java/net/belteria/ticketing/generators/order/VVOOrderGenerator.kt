/*
 * Adapts the orders built by OrderGenerator for these products. generateOrder copies the base
 * order and sets only efaId. generateZoneInfo and generatePurchaseTicketDetail both read the areas
 * of the first relation key of the main ticket detail and divide the work between them. Up to two
 * areas give an origin/destination pair. Three or more leave the zone info empty and go in full
 * into the ticket detail's routeAreas.
 */
package net.belteria.ticketing.generators.order

import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.PurchaseTicketDetail
import net.belteria.ticketing.data.shop.RouteArea
import net.belteria.ticketing.extension.searchForProductOption

class VVOOrderGenerator : OrderGenerator() {

    /**
     * efaId comes from the active child product when totalCredit exceeds 1, or when totalUnits is
     * set and exceeds 1. Otherwise it is null, replacing whatever the base order held. Example:
     * credit 1 with 3 units takes the child's id, and credit 1 with no units gives null.
     * activeChildProduct must be non-null whenever the condition holds.
     */
    override fun generateOrder(product: Product): Order {
        val order = super.generateOrder(product)
        return order.copy(
            efaId = if (
                product.totalCredit > 1 ||
                (product.mainTicketDetail?.properties?.totalUnits != null &&
                        product.mainTicketDetail!!.properties?.totalUnits!! > 1)
            )
                product.activeChildProduct!!.efaId
            else null
        )
    }

    override fun generateZoneInfo(product: Product): OrderZoneInfo {
        val areas =
            product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas
        // More than two areas cannot be expressed as an origin/destination pair
        if (areas != null && areas.size > 2) {
            return OrderZoneInfo(emptyList())
        }
        // The sources are layered and later ones win: the first and last base route areas, then
        // the zone options, then the relation key areas. Each layer replaces only the values it
        // supplies.
        val originZoneOption =
            product.searchForProductOption("OriginZoneId") as OriginZoneIdProductOption?
        val targetZoneOption =
            product.searchForProductOption("TargetZoneId") as TargetZoneIdProductOption?
        val default = super.generateZoneInfo(product)

        var originZoneName: String? = default.routeAreas.firstOrNull()?.name
        var originZoneId: String? = default.routeAreas.firstOrNull()?.id
        var destinationName: String? = default.routeAreas.lastOrNull()?.name
        var destinationZoneId: String? = default.routeAreas.lastOrNull()?.id
        // Option data has the form "name;id"
        val originStrings = originZoneOption?.actualData?.split(";")
        // Only data that splits into exactly two parts is used. "Centre;101" gives name Centre and
        // id 101, while "A;B;C" keeps the earlier values.
        if (originStrings?.size == 2) {
            originZoneName = originZoneOption.actualData?.split(";")?.firstOrNull() ?: ""
            originZoneId = originZoneOption.actualData?.split(";")?.lastOrNull() ?: ""
        }
        val destinationStrings = targetZoneOption?.actualData?.split(";")
        if (destinationStrings?.size == 2) {
            destinationName = targetZoneOption.actualData?.split(";")?.firstOrNull() ?: ""
            destinationZoneId = targetZoneOption.actualData?.split(";")?.lastOrNull() ?: ""
        }
        if (!areas.isNullOrEmpty()) {
            val origin = areas.firstOrNull()
            // A single area sets only the origin; the destination keeps its option or default
            // value.
            val destination = if (areas.size > 1) areas.lastOrNull() else null
            origin?.let {
                if (!origin.name.isNullOrEmpty()) originZoneName = origin.name
                if (!origin.id.isNullOrEmpty()) originZoneId = origin.id
            }
            destination?.let {
                if (!destination.name.isNullOrEmpty()) destinationName = destination.name
                if (!destination.id.isNullOrEmpty()) destinationZoneId = destination.id
            }
        }
        return OrderZoneInfo(
            listOf(
                RouteArea(
                    id = originZoneId,
                    name = originZoneName
                ),
                RouteArea(
                    id = destinationZoneId,
                    name = destinationName
                ),
            )
        )
    }

    override fun generatePurchaseTicketDetail(product: Product): PurchaseTicketDetail? {
        val ticketDetail = super.generatePurchaseTicketDetail(product)
        val areas = product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas

        // Only for more than two areas, the case where generateZoneInfo returns empty zone info,
        // does routeAreas list every area in order. A new PurchaseTicketDetail is made if the base
        // one is null.
        return if ((areas?.size ?: 0) > 2) {
            (ticketDetail ?: PurchaseTicketDetail()).apply {
                this.routeAreas = areas?.map {
                    RouteArea(
                        id = it.id,
                        name = it.name
                    )
                }
            }
        } else ticketDetail
    }
}
