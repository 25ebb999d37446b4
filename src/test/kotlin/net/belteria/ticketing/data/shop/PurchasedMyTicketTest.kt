/*
 * Tests PurchasedMyTicket's JSON round trip with DateTime fields, its null result for unreadable
 * text, and how validityState compares the current time with validFrom and validTo.
 */
package net.belteria.ticketing.data.shop

import java.time.Duration
import java.time.Instant
import net.belteria.common.util.ISO8601Formatter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PurchasedMyTicketTest {
    /**
     * Gives Instant text relative to the run time, so the state checks hold whenever the test
     * runs.
     */
    private fun at(hoursFromNow: Long) = Instant.now().plus(Duration.ofHours(hoursFromNow)).toString()

    @Test
    fun `toJson and fromJson round trip keeps dates`() {
        val ticket = PurchasedMyTicket(
            orderId = "o1",
            orderTicketId = "t1",
            price = 2.5,
            validFrom = "2026-01-01T00:00:00+01:00",
            validTo = "2026-01-02T00:00:00+01:00",
            redeemedOn = ISO8601Formatter.parse("2026-01-01T08:30:00Z"),
            activationFrom = ISO8601Formatter.parse("2026-01-01T08:00:00+01:00"),
        )
        assertEquals(ticket, PurchasedMyTicket.fromJson(ticket.toJson()))
    }

    @Test
    fun `fromJson gives null for text it can't read`() {
        assertNull(PurchasedMyTicket.fromJson("not json"))
        // Valid JSON with an unreadable date also gives null: the serializer's
        // SerializationException stays inside fromJson.
        assertNull(PurchasedMyTicket.fromJson("""{"redeemedOn":"yesterday"}"""))
    }

    @Test
    fun `validityState is future before validFrom, active until validTo, historic after`() {
        // Each bound lies at least an hour from now, far beyond the test's own run time.
        assertEquals(MyTicketValidityState.FUTURE, PurchasedMyTicket(validFrom = at(1), validTo = at(2)).validityState)
        assertEquals(MyTicketValidityState.ACTIVE, PurchasedMyTicket(validFrom = at(-1), validTo = at(1)).validityState)
        assertEquals(MyTicketValidityState.HISTORIC, PurchasedMyTicket(validFrom = at(-2), validTo = at(-1)).validityState)
    }
}
