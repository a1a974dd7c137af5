/*
 * Holds one delivery line: a product, its quantity and unit.
 */
package com.norremex.app.api

data class DeliveryItem(
    val productId: String?,
    val productName: String,
    val sku: String?,
    val qty: Int,
    val unit: String?
)
