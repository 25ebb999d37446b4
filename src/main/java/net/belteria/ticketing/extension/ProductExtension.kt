package net.belteria.ticketing.extension

import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductOption

/** The first option with [key] among all of the product's options, or null. */
fun Product.searchForProductOption(key: String): ProductOption? =
    allProductOptions().firstOrNull { it.key == key }
