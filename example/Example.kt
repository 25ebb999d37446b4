// An example of the library in use against the stand-in for the ticketing backend (stubs/StandInServer.kt).
// Run: mvn -q exec:java@example -Dexec.args=http://127.0.0.1:8080/
package net.belteria.ticketing.example

import kotlinx.coroutines.runBlocking
import net.belteria.ticketing.Product
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.generators.order.VVOOrderGenerator
import net.belteria.ticketing.http.*
import net.belteria.ticketing.http.model.shop.*

const val TOKEN = "example-user" // the stand-in keeps what is stored per bearer token

/** Prints the result, or its error code, and gives back the value on success. */
fun <T> show(label: String, result: Result<T>, text: (T) -> String): T? {
    // A failed result prints its code and message and gives null, so main can skip a step with ?.
    // or stop with ?: return.
    result.errorOrNull()?.let { println("$label: error ${it.code} ${it.message}"); return null }
    // Reached only when errorOrNull gave null; it prints the line and still hands back the value.
    return result.getOrThrow().also { println("$label: ${text(it)}") }
}

/**
 * Runs one purchase flow in order: products, price, order, payment result, own tickets and QR
 * code, then saving and listing a favourite, all under one TOKEN.
 */
fun main(args: Array<String>) = runBlocking {
    // The first argument is the base URL; without one, a default local address is used.
    val base = args.firstOrNull() ?: "http://127.0.0.1:8080/"
    val shop = HTTP.TicketShopModule
    val personalization = HTTP.PersonalizationModule
    try {
        // A failed product request leaves an empty list, not null.
        val products = show("Products", HTTP.ProductListModule.requestProductList(UrlHelper.concat(base, "products"))) { r ->
            r.products.joinToString { "${it.name} (${it.fromPrice?.amount} ${it.fromPrice?.currency})" }
        }?.products.orEmpty()
        // No product ends main early, and finally still closes the client.
        val product = products.firstOrNull() ?: return@runBlocking

        // The same order is sent for pricing and for creation.
        val order = VVOOrderGenerator().generateOrder(product)
        show("Price", shop.requestPriceDetailOrder(PriceDetailOrder.Payload(listOf(order)), TOKEN, base)) {
            "${it.price?.amount} ${it.price?.currency}"
        }
        // Later steps need the created order id, so a failure here returns.
        val created = show("Order", shop.createOrder(CreateOrderRequest.Payload(listOf(order)), TOKEN, base)) {
            "id ${it.orderId}, status ${it.orderStatus}"
        } ?: return@runBlocking
        show("Payment result", shop.createOrderResult(CreateOrderResultPayload(created.orderId, true), TOKEN, base)) { r ->
            "status ${r.orderStatus}, issued ${r.tickets.joinToString { "${it.orderTicketId} ${it.ticketName}" }}"
        }
        // First page of the user's tickets: skip 0, take 10.
        val tickets = show("My tickets", shop.requestListOrdersV2(ListOrdersV2Request.Payload(0, 10), TOKEN, base)) { r ->
            r.tickets.joinToString { "${it.orderTicketId} ${it.ticketName}, ${it.originName}, valid ${it.validFrom} to ${it.validTo}" }
        }?.tickets.orEmpty()
        tickets.firstOrNull()?.let { t ->
            show("QR code of ${t.orderTicketId}", shop.requestQRCode(QRCodeRequest.Payload(t.orderTicketId), TOKEN, base)) { it.barcode }
        }

        val favourite = PersonalizationTicket(usage = 0, product = product.toJson())
        // Personalization calls take the base URL before the token, the reverse of the shop calls.
        show("Saved favourite", personalization.saveFavouriteProduct(favourite, base, TOKEN)) { "ID ${it.id}, created ${it.created}" }
        show("Favourites", personalization.requestFavouriteProducts(base, TOKEN)) { r ->
            "${r.count}: " + r.value.joinToString { t -> "ID ${t.id} " + t.product?.let { Product.fromJson(it)?.name } }
        }
    } finally {
        // Runs on every exit, including the early returns above.
        httpClient.close()
    }
}
