/*
 * Checks each PersonalizationModule call against a local TestServer: the method, path, OData query
 * and bearer token it sends, the JSON or multipart body it posts, and the model it decodes.
 * assertSent and sentJson read only server.last, so they must run after the call under test. The
 * list calls build OData queries from the base URL, filtering favourites on Usage 0 and saved
 * external products on Usage 2. The delete and entitlement calls request the URL they are handed
 * as is. The saves are also checked to turn an error object in a 200 reply into a TicketingError.
 */
package net.belteria.ticketing.http

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.personalization.TicketProperty
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.http.HTTP.PersonalizationModule
import net.belteria.ticketing.http.model.personalization.GetTicketEntitlementsRequest.TicketEntitlement
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PersonalizationModuleTest {
    private val server = TestServer()
    private val token = "tok-1"

    @AfterAll
    fun stop() = server.close()

    /** Checks method, path, query and bearer token of the last request. */
    private fun assertSent(method: String, path: String, query: String? = null) {
        assertEquals(method, server.last.method)
        assertEquals(path, server.last.path)
        assertEquals(query, server.last.query)
        assertEquals("Bearer $token", server.last.authorization)
    }

    private fun sentJson(): JsonObject {
        // The content type may carry a charset, so only its prefix is checked before the body is
        // parsed.
        assertTrue(server.last.contentType!!.startsWith("application/json"), server.last.contentType)
        return Json.parseToJsonElement(server.last.body).jsonObject
    }

    /**
     * content gives a primitive's text without quotes, so numbers and strings both compare as
     * strings; TicketID 3 reads as "3".
     */
    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    @Test
    fun `deleteFavouriteProduct deletes and returns the reply text`() = runBlocking {
        server.reply("deleted 5")
        // The full resource URL is passed in. The result is the raw reply text, not a decoded
        // model.
        val result = PersonalizationModule.deleteFavouriteProduct(server.url("OData/Ticket(5)"), token)
        assertSent("DELETE", "/OData/Ticket(5)")
        assertEquals("deleted 5", result.getOrThrow())
    }

    @Test
    fun `deleteSavedExternalProduct deletes and returns the reply text`() = runBlocking {
        server.reply("deleted 6")
        val result = PersonalizationModule.deleteSavedExternalProduct(server.url("OData/Ticket(6)"), token)
        assertSent("DELETE", "/OData/Ticket(6)")
        assertEquals("deleted 6", result.getOrThrow())
    }

    @Test
    fun `requestFavouriteProducts queries usage 0 tickets and decodes count and tickets`() = runBlocking {
        // The second ticket has only an ID, so decoding must accept missing fields, and
        // PersonalizationTicket(2) matches it through its defaults.
        server.reply("""{"@odata.count":2,"value":[{"ID":1,"Usage":0,"Created":"2024-01-02","Product":"{}"},{"ID":2}]}""")
        val result = PersonalizationModule.requestFavouriteProducts(server.baseUrl, token).getOrThrow()
        // TestServer stores the decoded query, so spaces and $ signs appear as plain characters;
        // in the Kotlin string the $ is escaped.
        assertSent("GET", "/OData/Ticket/", "\$count=true&\$filter=(Usage eq 0)&\$orderby=Created desc&\$skip=0")
        assertEquals(2, result.count)
        assertEquals(listOf(PersonalizationTicket(1, 0, "2024-01-02", "{}"), PersonalizationTicket(2)), result.value)
    }

    @Test
    fun `requestSavedExternalProducts queries usage 2 tickets with their properties`() = runBlocking {
        // Usage 2 tickets are expanded with their TicketProperty list, so the reply nests the
        // properties under each ticket.
        server.reply("""{"@odata.count":1,"value":[{"ID":3,"Usage":2,"TicketProperty":[{"ID":9,"TicketID":3,"Name":"n","Value":"v"}]}]}""")
        val result = PersonalizationModule.requestSavedExternalProducts(server.baseUrl, token).getOrThrow()
        assertSent(
            "GET", "/OData/Ticket/",
            "\$expand=TicketProperty&\$count=true&\$filter=(Usage eq 2)&\$orderby=Created desc&\$skip=0"
        )
        assertEquals(1, result.count)
        assertEquals(listOf(PersonalizationTicket(3, 2, ticketProperties = listOf(TicketProperty(9, 3, "n", "v")))), result.value)
    }

    private val entitlementJson =
        """{"value":[{"ID":4,"UserID":"u","Created":"c","Annotation":"a","EligibleUntil":"until","EligibleFrom":"from",""" +
            """"Approved":true,"Usage":1,"Status":2,"Ticket":{"ID":8,"Usage":2}}]}"""
    /**
     * Both entitlement tests share this reply and its expected value. The nested Ticket decodes to
     * a PersonalizationTicket.
     */
    private val entitlement = TicketEntitlement(4, "u", "c", "a", "until", "from", true, 1, 2, PersonalizationTicket(8, 2))

    @Test
    fun `requestTicketEntitlements gets the url and decodes the entitlements`() = runBlocking {
        server.reply(entitlementJson)
        // The x=1 query reaches the server, which shows the given URL is requested without change.
        val result = PersonalizationModule.requestTicketEntitlements(server.url("OData/TicketEntitlement?x=1"), token)
        assertSent("GET", "/OData/TicketEntitlement", "x=1")
        assertEquals(listOf(entitlement), result.getOrThrow().value)
    }

    @Test
    fun `requestTicketPermissions selects the entitlement fields with their ticket`() = runBlocking {
        server.reply(entitlementJson)
        val result = PersonalizationModule.requestTicketPermissions(server.baseUrl, token)
        assertSent(
            "GET", "/OData/TicketEntitlement/",
            "\$expand=Ticket&\$select=ID,UserID,Created,Annotation,EligibleUntil,EligibleFrom,Approved,Usage,Status"
        )
        assertEquals(listOf(entitlement), result.getOrThrow().value)
    }

    @Test
    fun `saveTicketProperty posts the property as JSON and decodes the saved one`() = runBlocking {
        server.reply("""{"ID":11,"TicketID":3,"Name":"seat","Value":"12"}""")
        // The id is null before saving. Only the three set fields are checked in the sent body,
        // and the reply supplies the assigned ID 11.
        val result = PersonalizationModule.saveTicketProperty(TicketProperty(null, 3, "seat", "12"), server.baseUrl, token)
        assertSent("POST", "/OData/TicketProperty")
        val sent = sentJson()
        assertEquals(listOf("3", "seat", "12"), listOf(sent.text("TicketID"), sent.text("Name"), sent.text("Value")))
        assertEquals(TicketProperty(11, 3, "seat", "12"), result.getOrThrow())
    }

    @Test
    fun `saveExternalProduct posts the ticket as JSON and decodes the saved one`() = runBlocking {
        server.reply("""{"ID":21,"Usage":2,"Product":"{\"efaId\":\"e\"}"}""")
        val ticket = PersonalizationTicket(usage = 2, product = """{"efaId":"e"}""")
        // The base URL has its own path segment, and the call appends OData/Ticket to it, giving
        // /base/OData/Ticket.
        val result = PersonalizationModule.saveExternalProduct(ticket, server.url("base/"), token)
        assertSent("POST", "/base/OData/Ticket")
        val sent = sentJson()
        assertEquals(listOf("2", """{"efaId":"e"}"""), listOf(sent.text("Usage"), sent.text("Product")))
        assertEquals(ticket.copy(id = 21), result.getOrThrow())
    }

    @Test
    fun `saveFavouriteProduct posts the ticket as JSON and decodes the saved one`() = runBlocking {
        server.reply("""{"ID":22,"Usage":0,"Product":"p"}""")
        // The ticket is built without a usage, and the sent body must still carry Usage 0.
        val result = PersonalizationModule.saveFavouriteProduct(PersonalizationTicket(product = "p"), server.baseUrl, token)
        assertSent("POST", "/OData/Ticket")
        val sent = sentJson()
        assertEquals(listOf("0", "p"), listOf(sent.text("Usage"), sent.text("Product")))
        assertEquals(PersonalizationTicket(22, 0, product = "p"), result.getOrThrow())
    }

    @Test
    fun `the three saves pass on the error in the reply body`() = runBlocking {
        // One error reply serves both ticket saves, because the reply stays set until it is
        // changed. The property save then gets a reply of its own.
        server.reply("""{"error":{"messageID":3001,"message":"Product is missing"}}""")
        assertEquals(TicketingError(3001, "Product is missing"),
            PersonalizationModule.saveFavouriteProduct(PersonalizationTicket(), server.baseUrl, token).errorOrNull())
        assertEquals(TicketingError(3001, "Product is missing"),
            PersonalizationModule.saveExternalProduct(PersonalizationTicket(usage = 2), server.baseUrl, token).errorOrNull())
        server.reply("""{"error":{"messageID":3002,"message":"No ticket 99"}}""")
        assertEquals(TicketingError(3002, "No ticket 99"),
            PersonalizationModule.saveTicketProperty(TicketProperty(ticketId = 99, name = "n"), server.baseUrl, token).errorOrNull())
    }

    @Test
    fun `uploadTicketEntitlement posts annotation, usage and image as multipart`() = runBlocking {
        server.reply("""{"ID":31}""")
        // The image bytes are plain text so that they can be found in the decoded multipart body.
        val data = EntitlementUploadData("my pass", 3, "pass.png", "IMAGE-BYTES".encodeToByteArray())
        val result = PersonalizationModule.uploadTicketEntitlement(data, server.baseUrl, token)
        assertSent("POST", "/TicketEntitlement")
        assertTrue(server.last.contentType!!.startsWith("multipart/form-data"), server.last.contentType)
        // Multipart lines end in CRLF. Turning them into LF lets the patterns use \n alone.
        val body = server.last.body.replace("\r\n", "\n")
        // Each pattern finds a part's name, then lazily skips its header lines up to the blank
        // line, then needs the value on a line of its own. The quotes around names are optional,
        // and the Image part must also name the file pass.png.
        listOf(
            Regex("""name="?Annotation"?\n(.*\n)*?\nmy pass\n"""),
            Regex("""name="?Usage"?\n(.*\n)*?\n3\n"""),
            Regex("""name="?Image"?.*filename="pass\.png"(.*\n)*?\nIMAGE-BYTES\n"""),
        ).forEach { assertTrue(it.containsMatchIn(body), "$it not in\n$body") }
        assertEquals(31, result.getOrThrow().id)
    }
}
