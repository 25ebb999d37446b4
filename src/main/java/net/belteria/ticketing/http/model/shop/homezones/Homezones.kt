/*
 * Models homezones and the add and disable calls; both send a homezone identifier and answer with
 * a Homezone, which is null when the body holds only an error.
 */
package net.belteria.ticketing.http.model.shop.homezones

import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

/**
 * Missing fields decode as empty strings, and active as false.
 */
@Serializable
data class Homezone(val identifier: String = "", val name: String = "", val active: Boolean = false)

object AddHomezone {
    @Serializable
    data class Payload(val homezoneIdentifier: String)

    @Serializable
    data class Response(val homezone: Homezone? = null, override val error: ResponseError? = null) : IResponse
}

object DisableHomezone {
    @Serializable
    data class Payload(val homezoneIdentifier: String)

    @Serializable
    data class Response(val homezone: Homezone? = null, override val error: ResponseError? = null) : IResponse
}
