// A stand-in for the ticketing backend (EFA look-ups, GIS WFS, personalization OData, the shop with
// its billing, homezones), to run the library against locally; not the real service. It keeps what
// callers store in memory per bearer token and reads its look-up data from stubs/stand-in-data.json.
// Start: mvn -q test-compile exec:java@stub -Dexec.args="PORT [DATA_FILE]" (port 8080 by default)
package net.belteria.ticketing.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.zip.CRC32
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.Price
import net.belteria.ticketing.Product
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults
import net.belteria.ticketing.data.*
import net.belteria.ticketing.data.personalization.*
import net.belteria.ticketing.data.shop.*
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.http.model.efa.*
import net.belteria.ticketing.http.model.gis.GisWFSRequest
import net.belteria.ticketing.http.model.personalization.*
import net.belteria.ticketing.http.model.shop.*
import net.belteria.ticketing.http.model.shop.homezones.*

val json = jsonTicketingParserEncodingDefaults

// messageIDs of the ResponseError bodies: a field, part or parameter is missing or malformed; an id is
// unknown (to this user); the request does not fit what is stored. Then the order states.
const val BAD_REQUEST = 3001
const val UNKNOWN = 3002
const val NOT_ALLOWED = 3003
const val OPEN = 0
const val PAID = 1
const val PAYMENT_FAILED = 2

class Fail(val id: Int, text: String) : Exception(text)
class Status(val code: Int) : Exception()
fun fail(id: Int, text: String): Nothing = throw Fail(id, text)
@Serializable class ErrorBody(val error: ResponseError)

// The data file
@Serializable class Area(val id: String, val name: String)
@Serializable class StopData(val id: String, val name: String, val municipality: String, val zone: String, val tariffAreas: List<String>)
@Serializable class TypeData(val id: String, val name: String, val hours: Long, val subscription: Boolean = false)
@Serializable class FeatureData(val type: String, val id: String, val name: String, val latitude: Double, val longitude: Double)
@Serializable class Voucher(val code: String, val amount: Double)
@Serializable class StandInData(
    val municipalities: List<Area>, val stops: List<StopData>, val zones: List<Area>, val tariffAreas: List<Area>,
    val ticketTypes: List<TypeData>, val products: List<Product>, val features: List<FeatureData>,
    val vouchers: List<Voucher>, val homezones: List<Area>,
)
lateinit var data: StandInData

// What is stored, per token. Requests are answered one at a time, so plain collections do.
class StoredOrder(val id: String, val lines: List<Order>, val price: Price, val ciBo: CreateCiBoOrderRequest.Payload? = null) {
    var status = OPEN
    var modified = now()
    var canceled = false
    var contractEnd = 0L
}
class Entitlement(val record: GetTicketEntitlementsRequest.TicketEntitlement, val ticketId: Int?, val imageName: String, val image: ByteArray)
class User(val id: String) {
    val tickets = mutableListOf<PersonalizationTicket>() // OData Ticket, with their properties
    val entitlements = mutableListOf<Entitlement>()
    val orders = mutableMapOf<String, StoredOrder>()
    val myTickets = mutableListOf<PurchasedMyTicket>() // issued by the shop, oldest first
    val homezones = linkedMapOf<String, Boolean>() // identifier to active
}
val users = mutableMapOf<String, User>()
var nextId = 1

fun now() = System.currentTimeMillis()
fun iso(ms: Long) = DateTime(ms).toString()
fun millis(iso: String) = ISO8601Formatter.parse(iso)?.millisSince1970 ?: 0L

// One request: its query parameters, bearer token and body
class Call(ex: HttpExchange) {
    val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }
    val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()?.ifEmpty { null }
    val contentType: String = ex.requestHeaders.getFirst("Content-Type").orEmpty()
    val body: ByteArray = ex.requestBody.readBytes()
    var id = 0 // the key of a path such as OData/Ticket(5)
    lateinit var user: User

    inline fun <reified T> read(): T = try { json.decodeFromString<T>(body.decodeToString()) }
        catch (e: IllegalArgumentException) { fail(BAD_REQUEST, "Bad body: " + e.message?.lineSequence()?.first()) }
    fun param(name: String) = query[name]?.ifBlank { null } ?: fail(BAD_REQUEST, "Query parameter $name is missing")
    fun named(q: String) = query[q].orEmpty()
    fun order(id: String) = user.orders[id] ?: fail(UNKNOWN, "No order $id")
    fun ticketIndex(orderTicketId: String) =
        user.myTickets.indexOfFirst { it.orderTicketId == orderTicketId }.takeIf { it >= 0 } ?: fail(UNKNOWN, "No ticket $orderTicketId")
}

inline fun <reified T> reply(value: T): String = json.encodeToString(value)

class Route(val public: Boolean, val handle: Call.() -> String)
val routes = mutableMapOf<String, Route>()
fun on(method: String, path: String, public: Boolean = false, handle: Call.() -> String) {
    routes["$method $path"] = Route(public, handle)
}

// Look-ups in the data file
fun stop(id: String) = data.stops.find { it.id == id } ?: fail(UNKNOWN, "Unknown stop $id")
fun product(efaId: String) = data.products.find { it.efaId == efaId } ?: fail(UNKNOWN, "Unknown product $efaId")
fun type(p: Product) = data.ticketTypes.find { it.id == p.productCategory?.id } ?: fail(UNKNOWN, "${p.name} has no ticket type")
fun homezone(id: String) = data.homezones.find { it.id == id } ?: fail(UNKNOWN, "Unknown homezone $id")
fun productFor(o: Order) = data.products.find { p ->
    p.tariff == o.tariff && (o.efaId == null || o.efaId == p.efaId || p.childProducts.any { it.efaId == o.efaId })
} ?: fail(UNKNOWN, "No product with tariff ${o.tariff} and efaId ${o.efaId}")
fun priceOf(p: Product) = p.actualPrice ?: p.fromPrice ?: fail(NOT_ALLOWED, "${p.name} has no price")
fun price(orders: List<Order>): Price {
    val prices = orders.ifEmpty { fail(BAD_REQUEST, "No orders") }.map { priceOf(productFor(it)) }
    return Price(Math.round(prices.sumOf { it.amount } * 100) / 100.0, prices.first().currency)
}

// Issues the tickets of a paid order, one per order line (a CiBo order has none: it is priced later).
fun issue(user: User, o: StoredOrder): List<PurchasedMyTicket> {
    val t = now()
    val issued = o.lines.mapIndexed { i, line ->
        val p = productFor(line)
        val price = priceOf(p)
        val type = type(p)
        val areas = line.purchaseTicketDetail?.routeAreas ?: line.routeAreas
        PurchasedMyTicket(
            origin = areas.firstOrNull()?.id.orEmpty(), originName = areas.firstOrNull()?.name.orEmpty(),
            destination = areas.lastOrNull()?.id, destinationName = areas.lastOrNull()?.name,
            tariffAreas = areas.mapNotNull { it.id }, routeAreas = areas.map { RelationArea(it.id, it.name) },
            usedQuota = if (p.totalCredit > 1) 0 else -1, orderNumber = o.id, ticketName = p.name, ticketId = p.efaId,
            orderTicketId = "${o.id}-${i + 1}", orderId = o.id, bookingDate = iso(t), validFrom = iso(t),
            validTo = iso(t + type.hours * 3600_000L), price = price.amount, currency = price.currency,
            tariff = p.tariff.orEmpty(), productNumber = line.efaId ?: p.efaId, ticketType = type.id,
            description = p.description, orderStatus = PAID, termsAndConditions = p.termsAndConditions,
        )
    }
    user.myTickets += issued
    return issued
}

// A paid order and its subscription ticket
fun Call.subscription(orderId: String): Pair<StoredOrder, PurchasedMyTicket> {
    val o = order(orderId)
    val t = user.myTickets.find { t -> t.orderId == o.id && data.ticketTypes.any { it.id == t.ticketType && it.subscription } }
    return o to (t ?: fail(NOT_ALLOWED, "Order $orderId holds no paid subscription"))
}

// Name and content of each part of a multipart/form-data body, with its filename if it has one
fun Call.parts(): Map<String, Pair<String?, ByteArray>> {
    val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1) ?: fail(BAD_REQUEST, "Not multipart/form-data")
    return String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).filterNot { it.startsWith("--") }.associate { part ->
        val head = part.substringBefore("\r\n\r\n")
        val name = Regex("[;\\s]name=\"?([^\";\\r\\n]*)").find(head)?.groupValues?.get(1).orEmpty()
        val file = Regex("filename=\"?([^\";\\r\\n]*)").find(head)?.groupValues?.get(1)
        name to (file to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}

fun routes() {
    // EFA look-ups (whole URLs, no token): each filters the data file by its query parameter
    on("GET", "efa/municipalities", true) {
        val found = data.municipalities.filter { it.name.contains(named("q"), true) }
        reply(MunicipalityRequest.Response(found.map { MunicipalityRequest.Municipality(it.id, it.name) }))
    }
    on("GET", "efa/stops", true) {
        val m = param("municipality")
        if (data.municipalities.none { it.id == m }) fail(UNKNOWN, "Unknown municipality $m")
        reply(MunicipalityStopsRequest.Response(data.stops.filter { it.municipality == m }.map { MunicipalityStopsRequest.Stop(it.id, it.name) }))
    }
    on("GET", "efa/product", true) { reply(ProductInstanceRequest.Response(product(param("efaId")))) }
    on("GET", "efa/ticket-details", true) { reply(TicketDetailsRequest.Response(product(param("efaId")).mainTicketDetail)) }
    on("GET", "efa/stop-tariff", true) { reply(StopTariffRequest.Response(stop(param("stop")).tariffAreas)) }
    on("GET", "efa/stop-zone", true) {
        val zone = data.zones.find { it.id == stop(param("stop")).zone }
        reply(StopZoneRequest.Response(zone?.let { RouteArea(it.id, it.name) }))
    }
    on("GET", "efa/tariff-areas", true) {
        reply(TariffAreaRequest.Response(data.tariffAreas.filter { it.name.contains(named("q"), true) }.map { RelationArea(it.id, it.name) }))
    }
    on("GET", "efa/tariff-scope", true) { // the areas passed from one to another; the data file lists them along a line
        val ids = data.tariffAreas.map { it.id }
        val (a, b) = listOf(param("from"), param("to")).map { id -> ids.indexOf(id).takeIf { it >= 0 } ?: fail(UNKNOWN, "Unknown tariff area $id") }
        val areas = if (a <= b) data.tariffAreas.subList(a, b + 1) else data.tariffAreas.subList(b, a + 1).reversed()
        reply(TariffScopeRequest.Response(listOf(RelationKey(areas.map { RelationArea(it.id, it.name) }))))
    }
    on("GET", "efa/ticket-products", true) {
        val t = param("ticketType")
        if (data.ticketTypes.none { it.id == t }) fail(UNKNOWN, "Unknown ticket type $t")
        reply(TicketProductRequest.Response(data.products.filter { it.productCategory?.id == t && !it.isHidden }))
    }
    on("GET", "efa/ticket-types", true) {
        val found = data.ticketTypes.filter { it.name.contains(named("q"), true) }
        reply(TicketTypeRequest.Response(found.map { TicketTypeRequest.TicketType(it.id, it.name) }))
    }
    on("POST", "gis/wfs", true) { // the features of the type that the posted WFS text names (typeName= or typeNames=)
        // Only the type name is read from the posted text. Any filter, bounding box or feature
        // count in it is ignored here, whereas a WFS GetFeature applies them to the features it
        // returns.
        val type = Regex("typeNames?\\s*=\\s*[\"']?(?:\\w+:)?([\\w.-]+)", RegexOption.IGNORE_CASE).find(body.decodeToString())
            ?.groupValues?.get(1) ?: fail(BAD_REQUEST, "The WFS text names no feature type")
        val found = data.features.filter { it.type.equals(type, true) }.ifEmpty { fail(UNKNOWN, "Unknown feature type $type") }
        reply(GisWFSRequest.Response(found.map { GisWFSRequest.Feature(it.id, it.name, it.latitude, it.longitude) }))
    }
    on("GET", "products", true) { reply(ProductListRequest.Response(data.products.filterNot { it.isHidden }.sortedBy { it.sort })) }

    // Personalization (OData)
    on("POST", "OData/Ticket") {
        val t = read<PersonalizationTicket>()
        if (t.product.isNullOrBlank()) fail(BAD_REQUEST, "Product is missing")
        val id = nextId++
        val stored = t.copy(id = id, created = iso(now()), ticketProperties = t.ticketProperties.orEmpty().map { it.copy(id = nextId++, ticketId = id) })
        user.tickets += stored
        reply(stored)
    }
    on("GET", "OData/Ticket") {
        // Only a $filter of the form Usage eq N is understood here. Any other expression, even one
        // that OData allows, is answered with BAD_REQUEST.
        val usage = query["\$filter"]?.let { Regex("Usage eq (\\d+)").find(it)?.groupValues?.get(1)?.toInt() ?: fail(BAD_REQUEST, "Unsupported \$filter $it") }
        val all = user.tickets.filter { usage == null || it.usage == usage }.sortedByDescending { it.id } // ids grow: newest first
        val expand = named("\$expand").contains("TicketProperty")
        // Only $skip pages the list here. $top is not read, whereas in OData it caps how many
        // entries come back.
        reply(GetFavouriteProductsRequest.Response(if (named("\$count") == "true") all.size else 0,
            all.drop(named("\$skip").toIntOrNull() ?: 0).map { it.copy(ticketProperties = if (expand) it.ticketProperties.orEmpty() else null) }))
    }
    on("DELETE", "OData/Ticket()") {
        if (!user.tickets.removeIf { it.id == id }) throw Status(404) // OData: no such key
        "" // 204 No Content
    }
    on("POST", "OData/TicketProperty") {
        val p = read<TicketProperty>()
        if (p.name.isBlank()) fail(BAD_REQUEST, "Name is missing")
        val i = user.tickets.indexOfFirst { it.id == (p.ticketId ?: fail(BAD_REQUEST, "TicketID is missing")) }
        if (i < 0) fail(UNKNOWN, "No ticket ${p.ticketId}")
        val stored = p.copy(id = nextId++)
        user.tickets[i] = user.tickets[i].let { it.copy(ticketProperties = it.ticketProperties.orEmpty() + stored) }
        reply(stored)
    }
    on("POST", "TicketEntitlement") { // its ticket is the user's newest stored ticket of the same Usage, if any
        val parts = parts()
        fun text(name: String) = parts[name]?.second?.toString(Charsets.UTF_8) ?: fail(BAD_REQUEST, "Part $name is missing")
        val annotation = text("Annotation")
        val usage = text("Usage").trim().toIntOrNull() ?: fail(BAD_REQUEST, "Usage is not a number")
        val (file, image) = parts["Image"]?.takeIf { !it.first.isNullOrBlank() } ?: fail(BAD_REQUEST, "Part Image with a filename is missing")
        val ticket = user.tickets.filter { it.usage == usage }.maxByOrNull { it.id ?: 0 }
        val record = GetTicketEntitlementsRequest.TicketEntitlement(nextId++, user.id, iso(now()), annotation, usage = usage)
        user.entitlements += Entitlement(record, ticket?.id, file!!, image)
        reply(UploadTicketEntitlementImageRequest.Response(record.id))
    }
    on("GET", "OData/TicketEntitlement") { // $expand=Ticket is read; $select is not (every field is answered)
        val expand = named("\$expand").contains("Ticket")
        reply(GetTicketEntitlementsRequest.Response(user.entitlements.map { e -> e.record.copy(ticket = if (expand) user.tickets.find { it.id == e.ticketId } else null) }))
    }

    // Shop
    on("POST", "Shop/PriceDetailOrder") { reply(PriceDetailOrder.Response(price(read<PriceDetailOrder.Payload>().orders))) }
    on("POST", "Shop/CreateOrder") {
        val lines = read<CreateOrderRequest.Payload>().orders
        val o = StoredOrder("O${nextId++}", lines, price(lines)).also { user.orders[it.id] = it }
        reply(CreateOrderRequest.Response(o.id, o.status))
    }
    on("POST", "Shop/CreatOrderResult") {
        val r = read<CreateOrderResultPayload>()
        val o = order(r.orderId)
        if (o.status == PAID) fail(NOT_ALLOWED, "Order ${o.id} is already paid")
        o.status = if (r.success) PAID else PAYMENT_FAILED
        o.modified = now()
        reply(CreateOrderRequest.Response(o.id, o.status, if (r.success) issue(user, o) else emptyList()))
    }
    on("POST", "Shop/ListOrdersV2") {
        val p = read<ListOrdersV2Request.Payload>()
        if (p.skip < 0 || p.take < 1) fail(BAD_REQUEST, "skip must be 0 or more and take 1 or more")
        reply(ListOrdersV2Request.Response(user.myTickets.asReversed().drop(p.skip).take(p.take)))
    }
    on("POST", "Shop/OrderModified") {
        val p = read<OrderModifiedRequest.Payload>()
        val since = ISO8601Formatter.parse(p.since)?.millisSince1970 ?: fail(BAD_REQUEST, "since is not ISO 8601: ${p.since}")
        reply(OrderModifiedRequest.Response(p.orderIds.filter { order(it).modified > since }))
    }
    on("POST", "Shop/CreateCiBoOrder") {
        val p = read<CreateCiBoOrderRequest.Payload>()
        stop(p.origin); stop(p.destination)
        val o = StoredOrder("O${nextId++}", emptyList(), Price(0.0), p).also { user.orders[it.id] = it }
        reply(CreateCiBoOrderRequest.Response(o.id.drop(1).toLong(), o.id))
    }
    on("POST", "Shop/Activation") { // an hour from now, within the validity; a ticket with a quota uses one ride
        val i = ticketIndex(read<ActivateTicketRequest.Payload>().orderTicketId)
        val t = user.myTickets[i]
        val start = now()
        if (t.canceled || millis(t.validTo) <= start) fail(NOT_ALLOWED, "Ticket ${t.orderTicketId} is not valid")
        if (t.usedQuota < 0 && t.activationFrom != null) fail(NOT_ALLOWED, "Ticket ${t.orderTicketId} is already activated")
        if (t.usedQuota >= product(t.ticketId).totalCredit) fail(NOT_ALLOWED, "No rides left on ${t.orderTicketId}")
        user.myTickets[i] = t.copy(activationFrom = DateTime(start), activationUntil = DateTime(minOf(start + 3600_000L, millis(t.validTo))),
            usedQuota = if (t.usedQuota >= 0) t.usedQuota + 1 else -1)
        order(t.orderId).modified = start
        reply(ActivateTicketRequest.Response(user.myTickets[i]))
    }
    on("POST", "Shop/QRCode") { // the ticket's key fields and their CRC32, Base64
        val t = user.myTickets[ticketIndex(read<QRCodeRequest.Payload>().orderTicketId)]
        val text = listOf(t.orderTicketId, t.ticketId, t.validFrom, t.validTo, t.activationFrom ?: "-", t.usedQuota).joinToString("|")
        val crc = CRC32().apply { update(text.toByteArray()) }.value.toString(16)
        reply(QRCodeRequest.Response(Base64.getEncoder().encodeToString("$text|$crc".toByteArray())))
    }
    on("POST", "Pdfconverter/Invoice") { // plain text in place of the PDF
        val o = order(read<PdfInvoiceRequest.Payload>().orderId)
        if (o.status != PAID) fail(NOT_ALLOWED, "Order ${o.id} is not paid")
        val lines = o.lines.mapIndexed { i, line -> productFor(line).let { p -> priceOf(p).let { "${i + 1}. ${p.name}  ${it.amount} ${it.currency}\n" } } }
        val text = "INVOICE ${o.id}\nCustomer: ${user.id}\n${lines.joinToString("")}Total: ${o.price.amount} ${o.price.currency}\n"
        reply(PdfInvoiceRequest.Response(Base64.getEncoder().encodeToString(text.toByteArray())))
    }
    on("GET", "Shop/QuotaTicket") { reply(QuotaTicket.Response(user.myTickets.filter { it.usedQuota >= 0 })) }
    on("POST", "Shop/SubscriptionInfo") {
        val (o, t) = subscription(read<SubscriptionInfoRequest.Payload>().orderId)
        reply(SubscriptionInfoRequest.Response(t.validFrom, if (o.canceled) iso(o.contractEnd) else t.validTo, o.canceled))
    }
    on("POST", "Shop/SubscriptionContractEnd") { // the earliest end: the end of the running period
        val (o, t) = subscription(read<SubscriptionContractEndRequest.Payload>().orderId)
        reply(SubscriptionContractEndRequest.Response(if (o.canceled) iso(o.contractEnd) else t.validTo))
    }
    on("POST", "Shop/CancelSubscripton") {
        val (o, t) = subscription(read<CancelSubscriptionRequest.Payload>().orderId)
        if (o.canceled) fail(NOT_ALLOWED, "Subscription ${o.id} is already canceled")
        o.canceled = true; o.contractEnd = millis(t.validTo); o.modified = now()
        reply(CancelSubscriptionRequest.Response(true, iso(o.contractEnd)))
    }
    on("POST", "GetVoucherStatus") {
        val code = read<VoucherStatusRequest.Payload>().voucherCode.trim().ifEmpty { fail(BAD_REQUEST, "voucherCode is empty") }
        val v = data.vouchers.find { it.code.equals(code, true) }
        reply(VoucherStatusRequest.Response(v != null, v?.let { Price(it.amount) }))
    }
    on("GET", "Payment/Customer/PaymentInfos") { reply(PaymentInfoRequest.Response(emptyList())) } // billing stand-in: nothing stored
    on("POST", "Customer/CheckDeleteDependencies") {
        val running = user.orders.values.filter { o -> (!o.canceled || o.contractEnd > now()) && runCatching { subscription(o.id) }.isSuccess }
        reply(CheckDeleteDependencies.Response(running.map { it.id }))
    }

    // Homezones
    on("GET", "Homezones/GetHomezoneList") { reply(data.homezones.map { Homezone(it.id, it.name, user.homezones[it.id] == true) }) }
    on("POST", "Homezones/AddMyHomezone") {
        val h = homezone(read<AddHomezone.Payload>().homezoneIdentifier)
        user.homezones[h.id] = true
        reply(AddHomezone.Response(Homezone(h.id, h.name, true)))
    }
    on("POST", "Homezones/DisableMyHomezone") {
        val h = homezone(read<DisableHomezone.Payload>().homezoneIdentifier)
        if (h.id !in user.homezones) fail(UNKNOWN, "${h.id} is not one of the user's homezones")
        user.homezones[h.id] = false
        reply(DisableHomezone.Response(Homezone(h.id, h.name, false)))
    }
    on("POST", "Homezones/GetMyHomezones") { reply(user.homezones.map { (id, active) -> Homezone(id, homezone(id).name, active) }) }
}

fun answer(ex: HttpExchange): Pair<Int, String> = try {
    var path = ex.requestURI.path.trim('/')
    val call = Call(ex)
    Regex("\\((\\d+)\\)$").find(path)?.let { call.id = it.groupValues[1].toInt(); path = path.removeRange(it.range) + "()" }
    val route = routes["${ex.requestMethod} $path"] ?: throw Status(if (routes.keys.any { it.substringAfter(' ') == path }) 405 else 404)
    if (!route.public) call.user = users.getOrPut(call.token ?: throw Status(401)) { User("user-${call.token}") }
    // Every non-empty answer goes out with status 200. So an OData create such as POST
    // OData/Ticket gets 200 here, where an OData service answers 201 Created.
    route.handle(call).let { (if (it.isEmpty()) 204 else 200) to it }
} catch (e: Fail) {
    200 to reply(ErrorBody(ResponseError(e.id, e.message.orEmpty())))
} catch (e: Status) {
    e.code to ""
} catch (e: IllegalArgumentException) { // a malformed query value, e.g. a number out of range
    400 to ""
} catch (e: Exception) {
    e.printStackTrace()
    500 to ""
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    data = json.decodeFromString(File(args.getOrNull(1) ?: "stubs/stand-in-data.json").readText())
    routes()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { ex ->
        val (status, text) = answer(ex)
        println("${ex.requestMethod} ${ex.requestURI} -> $status")
        val bytes = text.toByteArray()
        if (bytes.isNotEmpty()) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    server.start() // without an executor, one thread answers the requests in turn
    println("Ticketing stand-in listening on http://127.0.0.1:$port/")
}
