/*
 * Reads GIS WFS features as named points; a feature without coordinates decodes at latitude and
 * longitude 0.0, not null.
 */
package net.belteria.ticketing.http.model.gis

import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

object GisWFSRequest {
    @Serializable
    data class Response(
        val features: List<Feature> = emptyList(),
        override val error: ResponseError? = null
    ) : IResponse

    @Serializable
    data class Feature(
        val id: String = "",
        val name: String = "",
        val latitude: Double = 0.0,
        val longitude: Double = 0.0
    )
}
