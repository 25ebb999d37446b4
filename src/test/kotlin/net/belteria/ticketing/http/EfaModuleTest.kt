/*
 * Checks that each HTTP.EfaModule request function sends a GET to the URL it is given and decodes
 * the JSON reply into its model. Every test goes through the private get helper, which sets the
 * TestServer reply, runs the call, compares the recorded method and path-plus-query, and unwraps
 * the Result. One server serves all tests of the class, and a reply stays set until the next test
 * replaces it, so each test must set its own reply before calling.
 */
package net.belteria.ticketing.http

import kotlinx.coroutines.runBlocking
import net.belteria.ticketing.Product
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.RelationKey
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.TicketDetailProperties
import net.belteria.ticketing.data.shop.RouteArea
import net.belteria.ticketing.http.model.efa.MunicipalityRequest
import net.belteria.ticketing.http.model.efa.MunicipalityStopsRequest
import net.belteria.ticketing.http.model.efa.TicketTypeRequest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EfaModuleTest {
    private val server = TestServer()

    @AfterAll
    fun stop() = server.close()

    /**
     * productJson and product describe the same Product, so a test can reply with the text and
     * compare against the object. The empty arrays in the text must match the emptyList()
     * arguments.
     */
    private val productJson =
        """{"name":"Day","efaId":"e1","configurableOptions":[],"customRequiredOptions":[],"customOptionalOptions":[],"childProducts":[]}"""
    private val product = Product(
        name = "Day", efaId = "e1", configurableOptions = emptyList(),
        customRequiredOptions = emptyList(), customOptionalOptions = emptyList(), childProducts = emptyList()
    )

    /** Answers [reply], runs [call] on the URL of [path], checks that a GET went to [path] and returns the decoded body. */
    private fun <T> get(path: String, reply: String, call: suspend (String) -> Result<T>): T = runBlocking {
        server.reply(reply)
        val result = call(server.url(path))
        assertEquals("GET", server.last.method)
        // TestServer records the path and the query apart, so the query is joined back with a '?'
        // before comparing. For efa/municipalities?q=Dr this gives /efa/municipalities?q=Dr, and a
        // request without a query adds nothing.
        assertEquals("/$path", server.last.path + (server.last.query?.let { "?$it" } ?: ""))
        // A failed Result ends the test through fail, with the error it carries in the message.
        result.getOrElse { fail("unexpected error ${result.errorOrNull()}") }
    }

    @Test
    fun `requestMunicipalities gets the municipalities`() {
        // The query travels inside the given URL, so this checks that the call requests the URL
        // unchanged.
        val body = get("efa/municipalities?q=Dr", """{"municipalities":[{"id":"1","name":"Dresden"}]}""") {
            HTTP.EfaModule.requestMunicipalities(it)
        }
        assertEquals(listOf(MunicipalityRequest.Municipality("1", "Dresden")), body.municipalities)
    }

    @Test
    fun `requestMunicipalityStops gets the stops`() {
        val body = get("efa/stops", """{"stops":[{"id":"7","name":"Hbf"}]}""") {
            HTTP.EfaModule.requestMunicipalityStops(it)
        }
        assertEquals(listOf(MunicipalityStopsRequest.Stop("7", "Hbf")), body.stops)
    }

    @Test
    fun `requestProductInstance gets the product`() {
        // Here the single product comes wrapped in a product field, while requestTicketProduct
        // gets a products array of the same JSON.
        val body = get("efa/product", """{"product":$productJson}""") { HTTP.EfaModule.requestProductInstance(it) }
        assertEquals(product, body.product)
    }

    @Test
    fun `requestStopTariff gets the tariff areas`() {
        val body = get("efa/stopTariff", """{"tariffAreas":["A","B"]}""") { HTTP.EfaModule.requestStopTariff(it) }
        assertEquals(listOf("A", "B"), body.tariffAreas)
    }

    @Test
    fun `requestStopZone gets the zone`() {
        val body = get("efa/stopZone", """{"zone":{"id":"z","name":"Zone 10"}}""") { HTTP.EfaModule.requestStopZone(it) }
        assertEquals(RouteArea("z", "Zone 10"), body.zone)
    }

    @Test
    fun `requestTariffArea gets the areas`() {
        val body = get("efa/tariffArea", """{"areas":[{"id":"3","name":"Elbe"}]}""") { HTTP.EfaModule.requestTariffArea(it) }
        assertEquals(listOf(RelationArea("3", "Elbe")), body.areas)
    }

    @Test
    fun `requestTariffScope gets the relation keys`() {
        val body = get("efa/tariffScope", """{"relationKeys":[{"areas":[{"id":"4","name":"Nord"}]}]}""") {
            HTTP.EfaModule.requestTariffScope(it)
        }
        assertEquals(listOf(RelationKey(listOf(RelationArea("4", "Nord")))), body.relationKeys)
    }

    @Test
    fun `requestTicketDetails gets the ticket detail`() {
        val body = get("efa/ticketDetails", """{"ticketDetail":{"properties":{"totalUnits":4},"relationKeys":[]}}""") {
            HTTP.EfaModule.requestTicketDetails(it)
        }
        assertEquals(TicketDetail(TicketDetailProperties(4), emptyList()), body.ticketDetail)
    }

    @Test
    fun `requestTicketProduct gets the products`() {
        val body = get("efa/ticketProduct", """{"products":[$productJson]}""") { HTTP.EfaModule.requestTicketProduct(it) }
        assertEquals(listOf(product), body.products)
    }

    @Test
    fun `requestTicketType gets the ticket types`() {
        val body = get("efa/ticketType", """{"ticketTypes":[{"id":"t","name":"Single"}]}""") {
            HTTP.EfaModule.requestTicketType(it)
        }
        assertEquals(listOf(TicketTypeRequest.TicketType("t", "Single")), body.ticketTypes)
    }
}
