/*
 * Groups the response bodies of the EFA lookups, one object per call. Every Response implements
 * IResponse and defaults lists to empty and single values to null, so a body holding only an error
 * still decodes and callers get empty data rather than null lists. The nested Municipality, Stop
 * and TicketType share an id-and-name shape with empty-string defaults; the rest reuse data types
 * such as RelationArea, RelationKey, TicketDetail and Product.
 */
package net.belteria.ticketing.http.model.efa

import kotlinx.serialization.Serializable
import net.belteria.ticketing.Product
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.RelationKey
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.shop.RouteArea
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

object MunicipalityRequest {
    @Serializable
    data class Response(
        val municipalities: List<Municipality> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse

    @Serializable
    data class Municipality(val id: String = "", val name: String = "")
}

object MunicipalityStopsRequest {
    @Serializable
    data class Response(
        val stops: List<Stop> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse

    @Serializable
    data class Stop(val id: String = "", val name: String = "")
}

object ProductInstanceRequest {
    @Serializable
    data class Response(val product: Product? = null, override val error: ResponseError? = null) : IResponse
}

/**
 * Tariff areas arrive as bare strings, unlike the typed areas of TariffAreaRequest.
 */
object StopTariffRequest {
    @Serializable
    data class Response(
        val tariffAreas: List<String> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse
}

/**
 * The zone is a RouteArea, the same type that an Order's routeAreas holds.
 */
object StopZoneRequest {
    @Serializable
    data class Response(val zone: RouteArea? = null, override val error: ResponseError? = null) : IResponse
}

/**
 * These RelationArea values are what OrderGenerator maps to RouteArea by id and name.
 */
object TariffAreaRequest {
    @Serializable
    data class Response(
        val areas: List<RelationArea> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse
}

/**
 * Relation keys of this shape are what TicketDetail holds, and OrderGenerator reads the first of
 * them.
 */
object TariffScopeRequest {
    @Serializable
    data class Response(
        val relationKeys: List<RelationKey> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse
}

object TicketDetailsRequest {
    @Serializable
    data class Response(
        val ticketDetail: TicketDetail? = null,
        override val error: ResponseError? = null
    ) : IResponse
}

object TicketProductRequest {
    @Serializable
    data class Response(
        val products: List<Product> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse
}

object TicketTypeRequest {
    @Serializable
    data class Response(
        val ticketTypes: List<TicketType> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse

    @Serializable
    data class TicketType(val id: String = "", val name: String = "")
}
