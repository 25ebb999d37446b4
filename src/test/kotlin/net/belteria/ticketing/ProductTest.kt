/*
 * Checks Product's JSON form: a round trip keeps equality, the option subclasses and
 * customProperties; a list encodes to a JSON array; and text without option lists makes fromJson
 * throw.
 */
package net.belteria.ticketing

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ProductTest {
    /**
     * Configurable and required options use different subclasses, so a lost kind would show up as
     * the wrong class.
     */
    private val product = Product(
        tariff = "VVO",
        efaId = "42",
        name = "Day ticket",
        fromPrice = Price(8.0, "EUR"),
        configurableOptions = listOf(OriginZoneIdProductOption(actualData = "Dresden;10")),
        customRequiredOptions = listOf(TargetZoneIdProductOption(actualData = "Pirna;20")),
        customOptionalOptions = emptyList(),
        childProducts = listOf(ChildProduct("43", "Day ticket child"))
    ).apply { customProperties = buildJsonObject { put("color", JsonPrimitive("blue")) } }

    @Test
    fun `toJson and fromJson round trip keeps option kinds and custom properties`() {
        val decoded = Product.fromJson(product.toJson())!!
        assertEquals(product, decoded)
        assertEquals(OriginZoneIdProductOption::class, decoded.configurableOptions.single()::class)
        assertEquals(TargetZoneIdProductOption::class, decoded.customRequiredOptions.single()::class)
        // customProperties is set in apply after construction, so it is asserted on its own.
        assertEquals(product.customProperties, decoded.customProperties)
    }

    @Test
    fun `toJson of a list decodes to the same products`() {
        // The list's text decodes with ListSerializer, so it must be a JSON array.
        val text = Product.toJson(listOf(product, product.copy(efaId = "44")))
        val decoded = jsonTicketingParser.decodeFromString(ListSerializer(Product.serializer()), text)
        assertEquals(listOf("42", "44"), decoded.map { it.efaId })
        assertEquals(product.customProperties, decoded.first().customProperties)
    }

    @Test
    fun `fromJson throws on text that is no product`() {
        // Unlike PurchasedMyTicket.fromJson, which gives null, this fromJson throws.
        assertThrows<Exception> { Product.fromJson("""{"name":"no option lists"}""") }
    }
}
