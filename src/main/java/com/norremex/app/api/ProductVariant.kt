/*
 * A product variant with its own price and stock; productId may be null.
 */
package com.norremex.app.api

data class ProductVariant(
    val id: String,
    val productId: String?,
    val name: String,
    val price: Double,
    val stock: Int,
    val sku: String? = null,
    val active: Boolean = true
)
