/*
 * Checks two calls against a local TestServer. The GIS call posts a WFS query as plain text and
 * decodes the features. The product list call sends a GET whose query is an underscore followed by
 * the current Unix time in seconds. Both tests read the recorded request from server.last after
 * the call returns, then compare the decoded model.
 */
package net.belteria.ticketing.http

import kotlinx.coroutines.runBlocking
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.Product
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.http.model.gis.GisWFSRequest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GisAndProductListModuleTest {
    private val server = TestServer()

    @AfterAll
    fun stop() = server.close()

    @Test
    fun `requestGisMapObjects posts its text as plain text and decodes the features`() = runBlocking {
        server.reply("""{"features":[{"id":"f1","name":"Stop","latitude":51.05,"longitude":13.74}]}""")
        val query = "<wfs:GetFeature service=\"WFS\"/>"
        val result = HTTP.GisModule.requestGisMapObjects(query, server.url("gis/wfs"))
        assertEquals("POST", server.last.method)
        assertEquals("/gis/wfs", server.last.path)
        // The content type may carry a charset suffix, so only its prefix is checked, and a
        // failure prints the actual value.
        assertTrue(server.last.contentType!!.startsWith("text/plain"), server.last.contentType)
        assertEquals(query, server.last.body)
        assertEquals(listOf(GisWFSRequest.Feature("f1", "Stop", 51.05, 13.74)), result.getOrThrow().features)
    }

    @Test
    fun `requestProductList appends the current seconds and decodes products with both option kinds`() = runBlocking {
        server.reply(
            """{"products":[{"efaId":"p1","name":"Single","fromPrice":{"amount":2.5},"configurableOptions":[""" +
                """{"type":"OriginZoneId","actualData":"Dresden;10"},{"type":"TargetZoneId","actualData":"Pirna;20"}],""" +
                """"customRequiredOptions":[{"type":"TargetZoneId","key":"to"}],"customOptionalOptions":[],""" +
                """"childProducts":[{"efaId":"c1","name":"Child"}]}]}"""
        )
        // The clock is read in whole seconds before and after the call, and the sent value must
        // fall in that closed range. The call may cross a second boundary: if before is 100 and
        // after is 101, both _100 and _101 pass.
        val before = System.currentTimeMillis() / 1000
        val result = HTTP.ProductListModule.requestProductList(server.url("products/list"))
        val after = System.currentTimeMillis() / 1000
        assertEquals("GET", server.last.method)
        assertEquals("/products/list", server.last.path)
        val query = server.last.query!!
        // drop(1) removes the underscore. If the rest is not a number, toLong throws, which also
        // fails the test.
        assertTrue(query.startsWith("_") && query.drop(1).toLong() in before..after, query)
        // Each configurable option is decoded by its type field into an OriginZoneIdProductOption
        // or a TargetZoneIdProductOption. Fields that are not named here keep their constructor
        // defaults, and the decoded product must match them.
        val expected = Product(
            efaId = "p1",
            name = "Single",
            fromPrice = Price(2.5),
            configurableOptions = listOf(
                OriginZoneIdProductOption(actualData = "Dresden;10"),
                TargetZoneIdProductOption(actualData = "Pirna;20")
            ),
            customRequiredOptions = listOf(TargetZoneIdProductOption(key = "to")),
            customOptionalOptions = emptyList(),
            childProducts = listOf(ChildProduct("c1", "Child"))
        )
        assertEquals(listOf(expected), result.getOrThrow().products)
    }
}
