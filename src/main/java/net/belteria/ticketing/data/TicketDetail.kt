/*
 * Nullable ticket detail read from JSON: total units, and relation keys whose areas give an id and
 * a name; OrderGenerator reads only the first relation key.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketDetail(
    val properties: TicketDetailProperties? = null,
    val relationKeys: List<RelationKey>? = null
)

@Serializable
data class TicketDetailProperties(val totalUnits: Int? = null)

@Serializable
data class RelationKey(val areas: List<RelationArea>? = null)

@Serializable
data class RelationArea(val id: String? = null, val name: String? = null)
