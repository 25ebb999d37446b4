/*
 * Two shared Json setups that ignore unknown keys; the second also writes properties left at their
 * defaults.
 */
package net.belteria.ticketing

import kotlinx.serialization.json.Json

val jsonTicketingParser = Json { ignoreUnknownKeys = true }

val jsonTicketingParserEncodingDefaults = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
