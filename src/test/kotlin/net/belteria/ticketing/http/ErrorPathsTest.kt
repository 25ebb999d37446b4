/*
 * Drives several module calls, each named after the way it handles errors, through one fixed
 * series of failures so that all of them map errors alike. checkErrors works in order: a 404
 * status, an error object in a 200 body, a body that is not JSON, a refused connection, a
 * cancelled wait on a server that never answers, and last a success. Each step sets the shared
 * TestServer reply before the call that reads it.
 */
package net.belteria.ticketing.http

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.PriceDetailOrder
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.InetAddress
import java.net.ServerSocket

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ErrorPathsTest {
    private val server = TestServer()

    /** A loopback base URL on a port nobody listens on. */
    private val refusedUrl = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}/" }

    /** A loopback server socket that takes connections and never answers them. */
    private val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @AfterAll
    fun stop() {
        server.close()
        silent.close()
    }

    /** Runs [call] (given a base URL) against each failure and a success, and checks the error each one yields. */
    private fun checkErrors(call: suspend (String) -> Result<*>) = runBlocking {
        server.reply("{}", 404)
        // A 404 whose body holds no error maps to a CommonError built from the status.
        assertEquals(CommonError(404, ""), call(server.baseUrl).errorOrNull())
        server.reply("""{"error":{"messageID":4711,"message":"Zone unknown"}}""")
        assertEquals(TicketingError(4711, "Zone unknown"), call(server.baseUrl).errorOrNull())
        server.reply("not json")
        // Only the code is compared here, because the test does not fix the message of these
        // errors.
        assertEquals(TicketingErrorCodes.InvalidResponse.code, call(server.baseUrl).errorOrNull()?.code)
        assertEquals(CommonErrorCodes.NoInternetConnection.code, call(refusedUrl).errorOrNull()?.code)
        // Cancelling the caller while it waits for a reply cancels the call: it gives no result.
        var cancelled: Result<*>? = null
        // After 200 ms the launched call is cancelled. cancelAndJoin waits until the child has
        // finished, so by the check the assignment has either happened or never will.
        launch { cancelled = call("http://127.0.0.1:${silent.localPort}/") }.apply { delay(200); cancelAndJoin() }
        assertNull(cancelled)
        server.reply("{}")
        // A 200 reply with an empty object must yield no error at all.
        assertNull(call(server.baseUrl).errorOrNull())
    }

    @Test
    fun `inline catch ladder maps errors`() = checkErrors { HTTP.EfaModule.requestMunicipalities(it + "efa/municipalities") }

    @Test
    fun `handleResponse on a response maps errors`() = checkErrors { HTTP.EfaModule.requestStopZone(it + "efa/stopZone") }

    @Test
    fun `Result handleResponse on a body maps errors`() = checkErrors {
        HTTP.TicketShopModule.requestPriceDetailOrder(PriceDetailOrder.Payload(emptyList()), "token", it)
    }

    @Test
    fun `requestQuotaTickets passes on the error its block finds in the body`() = runBlocking {
        server.reply("""{"error":{"messageID":7,"message":"No quota"}}""")
        // The error sits in a 200 body, so the call's own block, not the status, has to turn it
        // into a TicketingError.
        assertEquals(TicketingError(7, "No quota"), HTTP.TicketShopModule.requestQuotaTickets("token", server.baseUrl).errorOrNull())
    }

    @Test
    fun `runCatching fold maps errors`() = checkErrors { HTTP.EfaModule.requestProductInstance(it + "efa/product") }

    @Test
    fun `handleError maps errors`() = checkErrors { HTTP.TicketShopModule.requestCheckDeleteDependencies("token", it) }
}
