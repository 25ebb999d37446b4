/*
 * Checks each TicketShopModule call against a local TestServer mounted under an api path: the
 * method, the path below /api, the bearer token, the JSON body it posts and the model it decodes.
 * Every test first sets the reply, then calls the module with its payload, the token and the base
 * URL. Only afterwards does it inspect server.last through assertPost or assertGet. POST bodies
 * are compared as parsed JSON, so key order and spacing do not matter. Orders are checked field by
 * field, because the serialized payload may carry more fields than the test sets.
 */
package net.belteria.ticketing.http

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.ticketing.Price
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest
import net.belteria.ticketing.http.model.shop.CancelSubscriptionRequest
import net.belteria.ticketing.http.model.shop.CheckDeleteDependencies
import net.belteria.ticketing.http.model.shop.CreateCiBoOrderRequest
import net.belteria.ticketing.http.model.shop.CreateOrderRequest
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.http.model.shop.OrderModifiedRequest
import net.belteria.ticketing.http.model.shop.PaymentInfoRequest
import net.belteria.ticketing.http.model.shop.PdfInvoiceRequest
import net.belteria.ticketing.http.model.shop.PriceDetailOrder
import net.belteria.ticketing.http.model.shop.QRCodeRequest
import net.belteria.ticketing.http.model.shop.SubscriptionContractEndRequest
import net.belteria.ticketing.http.model.shop.SubscriptionInfoRequest
import net.belteria.ticketing.http.model.shop.VoucherStatusRequest
import net.belteria.ticketing.http.model.shop.homezones.Homezone
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TicketShopModuleTest {
    private val server = TestServer()
    /**
     * base has no trailing slash, yet the tests expect /api/ followed by the endpoint, so the
     * module calls must join the two with a slash.
     */
    private val base = server.url("api")
    private val token = "tok-123"
    private val shop = HTTP.TicketShopModule

    @AfterAll
    fun stop() = server.close()

    /** Asserts a JSON POST to [path] under the base URL with the bearer token; returns the parsed body. */
    private fun assertPost(path: String): JsonElement {
        val request = server.last
        assertEquals("POST", request.method)
        assertEquals("/api/$path", request.path)
        assertEquals("Bearer $token", request.authorization)
        assertTrue(request.contentType.orEmpty().startsWith("application/json"), request.contentType)
        return Json.parseToJsonElement(request.body)
    }

    /**
     * GET calls send no body, so only the method, the path and the token are checked.
     */
    private fun assertGet(path: String) {
        val request = server.last
        assertEquals("GET", request.method)
        assertEquals("/api/$path", request.path)
        assertEquals("Bearer $token", request.authorization)
    }

    private fun json(text: String) = Json.parseToJsonElement(text)

    /**
     * Reads a field of an object as text. content drops the quotes of string values.
     */
    private fun JsonElement.field(name: String) = jsonObject.getValue(name).jsonPrimitive.content

    @Test
    fun `activateTicket posts the order ticket id and decodes the ticket`() = runBlocking {
        server.reply("""{"ticket":{"orderTicketId":"OT-1","ticketName":"Day ticket"}}""")
        val result = shop.activateTicket(ActivateTicketRequest.Payload("OT-1"), token, base).getOrThrow()
        assertEquals(json("""{"orderTicketId":"OT-1"}"""), assertPost("Shop/Activation"))
        // ticket is nullable, so a missing ticket gives null and fails the equality check instead
        // of throwing.
        assertEquals("Day ticket", result.ticket?.ticketName)
    }

    @Test
    fun `cancelSubscription posts the order id and decodes the cancellation`() = runBlocking {
        server.reply("""{"canceled":true,"contractEnd":"2025-12-31"}""")
        val result = shop.cancelSubscription(CancelSubscriptionRequest.Payload("O-7"), token, base).getOrThrow()
        assertEquals(json("""{"orderId":"O-7"}"""), assertPost("Shop/CancelSubscripton"))
        assertEquals(CancelSubscriptionRequest.Response(canceled = true, contractEnd = "2025-12-31"), result)
    }

    @Test
    fun `createCiBoOrder posts origin and destination and decodes the order`() = runBlocking {
        server.reply("""{"ciBoId":42,"orderId":"O-42"}""")
        val result = shop.createCiBoOrder(CreateCiBoOrderRequest.Payload("A", "B"), token, base).getOrThrow()
        assertEquals(json("""{"origin":"A","destination":"B"}"""), assertPost("Shop/CreateCiBoOrder"))
        assertEquals(CreateCiBoOrderRequest.Response(ciBoId = 42, orderId = "O-42"), result)
    }

    @Test
    fun `createOrder posts the orders and decodes the created order`() = runBlocking {
        server.reply("""{"orderId":"O-1","orderStatus":1,"tickets":[{"ticketId":"T-1"}]}""")
        val payload = CreateOrderRequest.Payload(listOf(Order(tariff = "VVO", efaId = "E-9")))
        val result = shop.createOrder(payload, token, base).getOrThrow()
        // The orders array must hold exactly one entry, since single throws otherwise. Only tariff
        // and efaId are checked, because the serialized Order may include further fields.
        val order = assertPost("Shop/CreateOrder").jsonObject.getValue("orders").jsonArray.single()
        assertEquals("VVO", order.field("tariff"))
        assertEquals("E-9", order.field("efaId"))
        assertEquals("O-1", result.orderId)
        assertEquals(1, result.orderStatus)
        assertEquals("T-1", result.tickets.single().ticketId)
    }

    @Test
    fun `createOrderResult posts the order result and decodes the order`() = runBlocking {
        server.reply("""{"orderId":"O-2","orderStatus":3}""")
        val result = shop.createOrderResult(CreateOrderResultPayload("O-2", true), token, base).getOrThrow()
        // The result is a CreateOrderRequest.Response, so createOrderResult decodes into the same
        // model as createOrder.
        assertEquals(json("""{"orderId":"O-2","success":true}"""), assertPost("Shop/CreatOrderResult"))
        assertEquals(CreateOrderRequest.Response(orderId = "O-2", orderStatus = 3), result)
    }

    @Test
    fun `requestOrdersModified posts the order ids and decodes the modified ones`() = runBlocking {
        server.reply("""{"orderIds":["O-2"]}""")
        // The since value is sent as given, next to the ids. The reply lists only the modified
        // subset, here O-2 out of O-1 and O-2.
        val payload = OrderModifiedRequest.Payload(listOf("O-1", "O-2"), "2024-05-01T10:00:00Z")
        val result = shop.requestOrdersModified(payload, token, base).getOrThrow()
        assertEquals(
            json("""{"orderIds":["O-1","O-2"],"since":"2024-05-01T10:00:00Z"}"""),
            assertPost("Shop/OrderModified")
        )
        assertEquals(listOf("O-2"), result.orderIds)
    }

    @Test
    fun `requestListOrdersV2 posts the page and decodes the tickets`() = runBlocking {
        server.reply("""{"tickets":[{"orderId":"O-3"},{"orderId":"O-4"}]}""")
        // skip and take must be sent as JSON numbers, because the parsed comparison tells numbers
        // from strings.
        val result = shop.requestListOrdersV2(ListOrdersV2Request.Payload(skip = 10, take = 5), token, base).getOrThrow()
        assertEquals(json("""{"skip":10,"take":5}"""), assertPost("Shop/ListOrdersV2"))
        assertEquals(listOf("O-3", "O-4"), result.tickets.map { it.orderId })
    }

    @Test
    fun `requestPaymentInfo gets the payment infos`() = runBlocking {
        server.reply("""{"paymentInfos":[{"paymentMethod":3,"description":"Visa"}]}""")
        val result = shop.requestPaymentInfo(token, base).getOrThrow()
        assertGet("Payment/Customer/PaymentInfos")
        assertEquals(listOf(PaymentInfoRequest.PaymentInfo(3, "Visa")), result.paymentInfos)
    }

    @Test
    fun `requestPdfInvoice posts the order id and decodes the pdf`() = runBlocking {
        server.reply("""{"pdf":"JVBERi0x"}""")
        val result = shop.requestPdfInvoice(PdfInvoiceRequest.Payload("O-5"), token, base).getOrThrow()
        assertEquals(json("""{"orderId":"O-5"}"""), assertPost("Pdfconverter/Invoice"))
        // The pdf field must come back as exactly the string the reply holds.
        assertEquals("JVBERi0x", result.pdf)
    }

    @Test
    fun `requestPriceDetailOrder posts the orders and decodes the price`() = runBlocking {
        server.reply("""{"price":{"amount":2.5,"currency":"EUR"}}""")
        val result = shop.requestPriceDetailOrder(PriceDetailOrder.Payload(listOf(Order(tariff = "T2"))), token, base)
        val order = assertPost("Shop/PriceDetailOrder").jsonObject.getValue("orders").jsonArray.single()
        assertEquals("T2", order.field("tariff"))
        assertEquals(Price(2.5, "EUR"), result.getOrThrow().price)
    }

    @Test
    fun `requestQRCode posts the order ticket id and decodes the barcode`() = runBlocking {
        server.reply("""{"barcode":"QR-DATA"}""")
        val result = shop.requestQRCode(QRCodeRequest.Payload("OT-9"), token, base).getOrThrow()
        assertEquals(json("""{"orderTicketId":"OT-9"}"""), assertPost("Shop/QRCode"))
        assertEquals("QR-DATA", result.barcode)
    }

    @Test
    fun `requestQuotaTickets gets the quota tickets`() = runBlocking {
        server.reply("""{"tickets":[{"ticketId":"Q-1","usedQuota":2}]}""")
        val result = shop.requestQuotaTickets(token, base).getOrThrow()
        assertGet("Shop/QuotaTicket")
        assertEquals("Q-1", result.tickets.single().ticketId)
        // usedQuota is decoded as a number, so the 2 in the reply must equal the Int 2.
        assertEquals(2, result.tickets.single().usedQuota)
    }

    @Test
    fun `requestSubscriptionContractEnd posts the order id and decodes the contract end`() = runBlocking {
        server.reply("""{"contractEnd":"2026-03-31"}""")
        val payload = SubscriptionContractEndRequest.Payload("O-6")
        val result = shop.requestSubscriptionContractEnd(payload, token, base).getOrThrow()
        assertEquals(json("""{"orderId":"O-6"}"""), assertPost("Shop/SubscriptionContractEnd"))
        assertEquals("2026-03-31", result.contractEnd)
    }

    @Test
    fun `requestSubscriptionInfo posts the order id and decodes the subscription`() = runBlocking {
        server.reply("""{"validFrom":"2025-01-01","validTo":"2025-12-31","canceled":true}""")
        val result = shop.requestSubscriptionInfo(SubscriptionInfoRequest.Payload("O-8"), token, base).getOrThrow()
        assertEquals(json("""{"orderId":"O-8"}"""), assertPost("Shop/SubscriptionInfo"))
        // The whole Response is compared, so any field the reply omits must take the same default
        // as in the expected value.
        assertEquals(SubscriptionInfoRequest.Response("2025-01-01", "2025-12-31", canceled = true), result)
    }

    @Test
    fun `requestVoucherStatus posts the voucher code and decodes the status`() = runBlocking {
        server.reply("""{"valid":true,"value":{"amount":10.0,"currency":"EUR"}}""")
        val result = shop.requestVoucherStatus(VoucherStatusRequest.Payload("V-100"), token, base).getOrThrow()
        assertEquals(json("""{"voucherCode":"V-100"}"""), assertPost("GetVoucherStatus"))
        // value decodes into a Price, so both the amount 10.0 and the currency have to match.
        assertEquals(VoucherStatusRequest.Response(valid = true, value = Price(10.0, "EUR")), result)
    }

    @Test
    fun `requestCheckDeleteDependencies posts an empty object and decodes the dependencies`() = runBlocking {
        server.reply("""{"dependencies":["subscription"]}""")
        val result = shop.requestCheckDeleteDependencies(token, base).getOrThrow()
        // Even without a payload the call must post an empty JSON object, because an empty body
        // would fail to parse.
        assertEquals(json("{}"), assertPost("Customer/CheckDeleteDependencies"))
        assertEquals(listOf("subscription"), result.dependencies)
    }

    @Test
    fun `addMyHomezone posts the homezone identifier and decodes the homezone`() = runBlocking {
        server.reply("""{"homezone":{"identifier":"HZ-1","name":"Center","active":true}}""")
        // Here the homezone identifier is the last argument, after the token and the base URL,
        // unlike the payload-first calls above.
        val result = shop.addMyHomezone(token, base, "HZ-1").getOrThrow()
        assertEquals(json("""{"homezoneIdentifier":"HZ-1"}"""), assertPost("Homezones/AddMyHomezone"))
        assertEquals(Homezone("HZ-1", "Center", true), result.homezone)
    }

    @Test
    fun `disableMyHomezone posts the homezone identifier and decodes the homezone`() = runBlocking {
        server.reply("""{"homezone":{"identifier":"HZ-2","name":"North","active":false}}""")
        val result = shop.disableMyHomezone(token, base, "HZ-2").getOrThrow()
        assertEquals(json("""{"homezoneIdentifier":"HZ-2"}"""), assertPost("Homezones/DisableMyHomezone"))
        assertEquals(Homezone("HZ-2", "North", false), result.homezone)
    }

    @Test
    fun `getMyHomezones posts an empty object and decodes the homezone array`() = runBlocking {
        // This reply is a bare JSON array rather than an object, and the result is the list
        // itself.
        server.reply("""[{"identifier":"HZ-1","name":"Center","active":true}]""")
        val result = shop.getMyHomezones(token, base).getOrThrow()
        assertEquals(json("{}"), assertPost("Homezones/GetMyHomezones"))
        assertEquals(listOf(Homezone("HZ-1", "Center", true)), result)
    }

    @Test
    fun `getHomezoneList gets the homezone array`() = runBlocking {
        // The reply has no active field, so the decoded items must equal Homezones built from the
        // two-argument form.
        server.reply("""[{"identifier":"HZ-1","name":"Center"},{"identifier":"HZ-3","name":"South"}]""")
        val result = shop.getHomezoneList(token, base).getOrThrow()
        assertGet("Homezones/GetHomezoneList")
        assertEquals(listOf(Homezone("HZ-1", "Center"), Homezone("HZ-3", "South")), result)
    }
}
