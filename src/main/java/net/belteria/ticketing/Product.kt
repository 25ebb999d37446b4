/*
 * Describes a ticketing product that round-trips through kotlinx JSON using the shared
 * jsonTicketingParserEncodingDefaults instance, with single-product and list encoders. Option
 * lists can be merged into one flat list for internal lookups.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import net.belteria.ticketing.data.TicketDetail

@Serializable
data class Product(
    val tariff: String? = "",
    val tariffDisplay: String? = "",
    val efaId : String = "",
    val description: String = "",
    @Transient
    val rawDescriptionMap: Map<String, String>? = null,
    val name: String = "",
    val shortDescription: String = "",
    @Transient val rawShortDescriptionMap: Map<String, String>? = null,
    val isHidden: Boolean = false,
    val fromPrice: Price? = null,
    var actualPrice: Price? = null,
    val configurableOptions: List<ProductOption>,
    val customRequiredOptions: List<ProductOption>,
    val customOptionalOptions: List<ProductOption>,
    val childProducts: List<ChildProduct>,
    val totalCredit: Int = 1,
    var mainTicketDetail: TicketDetail? = null,
    var activeChildProduct: ChildProduct? = null,
    val sort: Int = -1,
    val productCategory: ProductCategory? = null,
    val canBePurchasedExternally: Boolean = false,
    var isFavourite: Boolean = false,
    var selectedChild: ChildProduct? = null,
    val ticketDependencies: List<TicketDependency>? = null,
    val bonusTickets: List<TicketDependency>? = null,
    val source: Int = Source_DirectPurchase,
    val areaRestriction: String? = null,
    val jpOnly: Boolean = false,
    val isBestSelling: Boolean = false,
    val paymentMethodBlacklist: List<Int>? = null,
    val termsAndConditions: List<TermsAndConditions>? = null,
    val authorizationRequiredHints: List<AuthorizationRequiredHint>? = null
) {
    // Serialized, but not part of equals/hashCode/copy
    var customProperties: JsonObject = JsonObject(emptyMap())

    /**
     * Mutable state such as actualPrice, isFavourite and selectedChild is written along with the
     * rest.
     */
    fun toJson() = jsonTicketingParserEncodingDefaults.encodeToString(Product.serializer(), this)

    companion object {
        // Values for source; any other Int is still accepted.
        const val Source_DirectPurchase = 0
        const val Source_FromJP = 1

        // The target type is Product?, so a JSON literal null decodes to null, while malformed
        // input throws instead of returning null.
        fun fromJson(str: String): Product? =
            jsonTicketingParserEncodingDefaults.decodeFromString(str)

        fun toJson(products: List<Product>) =
            jsonTicketingParserEncodingDefaults.encodeToString(ListSerializer(Product.serializer()), products)
    }

    /**
     * Keeps group order: two configurable, one required and zero optional options give a
     * three-item list, configurable first.
     */
    internal fun allProductOptions() = listOf(
        configurableOptions,
        customRequiredOptions,
        customOptionalOptions
    ).flatten()
}
