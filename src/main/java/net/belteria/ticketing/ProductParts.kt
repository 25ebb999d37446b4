/*
 * Holds serializable pieces of a product; every property has a default, so JSON that lacks a key
 * still decodes.
 */
package net.belteria.ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing price decodes as 0.0 EUR.
 */
@Serializable
data class Price(val amount: Double = 0.0, val currency: String = "EUR")

/** An option of a [Product]; JSON names its kind in "type". */
@Serializable
sealed class ProductOption {
    /**
     * searchForProductOption matches on this key; each subclass defaults it to its own SerialName.
     */
    abstract val key: String
}

/** [actualData] has the form "name;id". */
@Serializable
@SerialName("OriginZoneId")
data class OriginZoneIdProductOption(
    override val key: String = "OriginZoneId",
    val actualData: String? = null
) : ProductOption()

/** [actualData] has the form "name;id". */
@Serializable
@SerialName("TargetZoneId")
data class TargetZoneIdProductOption(
    override val key: String = "TargetZoneId",
    val actualData: String? = null
) : ProductOption()

/**
 * A child product's efaId is what VVOOrderGenerator puts in an order for multi-credit or
 * multi-unit tickets.
 */
@Serializable
data class ChildProduct(val efaId: String = "", val name: String = "")

@Serializable
data class ProductCategory(val id: String = "", val name: String = "")

@Serializable
data class TicketDependency(val efaId: String = "")

@Serializable
data class TermsAndConditions(val name: String = "", val url: String = "")

@Serializable
data class AuthorizationRequiredHint(val text: String = "")
