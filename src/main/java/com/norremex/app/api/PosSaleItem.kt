/*
 * Holds one sale line as immutable values; variant id and name default to null.
 */
package com.norremex.app.api

data class PosSaleItem(
    val productId: String?,
    val productName: String,
    val sku: String?,
    val price: Double,
    val qty: Int,
    val total: Double,
    val variantId: String? = null,
    val variantName: String? = null
)
