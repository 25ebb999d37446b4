/*
 * Pins down how VVOOrderGenerator turns a product into an order: when efaId comes from the active
 * child, how name;id options give the origin and destination, how relation key areas override
 * them, and when areas move into the purchase ticket detail. The helper builds a VVO product with
 * efaId 100 and child 101, with options in customRequiredOptions and any areas in one relation
 * key.
 */
package net.belteria.ticketing.generators.order

import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.RelationKey
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.TicketDetailProperties
import net.belteria.ticketing.data.shop.RouteArea
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class VVOOrderGeneratorTest {
    private val generator = VVOOrderGenerator()

    private fun product(
        options: List<ProductOption> = emptyList(),
        areas: List<RelationArea>? = null,
        totalCredit: Int = 1,
        totalUnits: Int? = null
    ) = Product(
        tariff = "VVO",
        efaId = "100",
        totalCredit = totalCredit,
        configurableOptions = emptyList(),
        customRequiredOptions = options,
        customOptionalOptions = emptyList(),
        childProducts = emptyList(),
        activeChildProduct = ChildProduct("101", "child"),
        mainTicketDetail = TicketDetail(TicketDetailProperties(totalUnits), areas?.let { listOf(RelationKey(it)) })
    )

    @Test
    fun `efaId is the active child's only for multi-credit or multi-unit tickets`() {
        // One credit and no units give null, not the product's own 100.
        assertNull(generator.generateOrder(product()).efaId)
        // One unit isn't enough; only totals above one take the child's id.
        assertNull(generator.generateOrder(product(totalUnits = 1)).efaId)
        // Two credits, or three units below, each select child 101.
        assertEquals("101", generator.generateOrder(product(totalCredit = 2)).efaId)
        assertEquals("101", generator.generateOrder(product(totalUnits = 3)).efaId)
        assertEquals("VVO", generator.generateOrder(product()).tariff)
    }

    @Test
    fun `origin and destination come from the name-id options`() {
        val order = generator.generateOrder(
            product(listOf(OriginZoneIdProductOption(actualData = "Dresden;10"), TargetZoneIdProductOption(actualData = "Pirna;20")))
        )
        // Dresden;10 splits into the name Dresden and the id 10, stored as RouteArea(id, name).
        assertEquals(listOf(RouteArea("10", "Dresden"), RouteArea("20", "Pirna")), order.routeAreas)
        // Two zones need no purchase ticket detail.
        assertNull(order.purchaseTicketDetail)
    }

    @Test
    fun `options not of the form name-id leave the base areas`() {
        val order = generator.generateOrder(
            product(listOf(OriginZoneIdProductOption(actualData = "a;b;c"), TargetZoneIdProductOption(actualData = "Pirna")))
        )
        // a;b;c has three parts and Pirna has one, so neither parses and each slot keeps a null id
        // and name.
        assertEquals(listOf(RouteArea(null, null), RouteArea(null, null)), order.routeAreas)
    }

    @Test
    fun `relation key areas win over the options, but empty names and ids do not`() {
        val options = listOf(OriginZoneIdProductOption(actualData = "Dresden;10"), TargetZoneIdProductOption(actualData = "Pirna;20"))
        val two = generator.generateOrder(product(options, listOf(RelationArea("1", ""), RelationArea("2", "Meissen"))))
        // Area 1's empty name falls back to Dresden from the option, while area 2 replaces both
        // Pirna and 20.
        assertEquals(listOf(RouteArea("1", "Dresden"), RouteArea("2", "Meissen")), two.routeAreas)
        val one = generator.generateOrder(product(options, listOf(RelationArea("1", "Radebeul"))))
        // One area replaces only the origin; the destination still comes from Pirna;20.
        assertEquals(listOf(RouteArea("1", "Radebeul"), RouteArea("20", "Pirna")), one.routeAreas)
    }

    @Test
    fun `more than two areas go into the purchase ticket detail and leave the zone info empty`() {
        val areas = listOf(RelationArea("1", "A"), RelationArea("2", "B"), RelationArea("3", "C"))
        val order = generator.generateOrder(product(areas = areas))
        // Three areas leave routeAreas empty and pass to purchaseTicketDetail in order.
        assertEquals(emptyList<RouteArea>(), order.routeAreas)
        assertEquals(areas.map { RouteArea(it.id, it.name) }, order.purchaseTicketDetail?.routeAreas)
    }
}
