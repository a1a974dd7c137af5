/*
 * Plain data holder for a product's pricing and stock levels.
 */
package com.norremex.app.api

/**
 * low is true at or below minStock, so stock 5 with minStock 5 counts as low.
 */
data class OpsProduct(
    val id: String,
    val sku: String?,
    val barcode: String? = null,
    val name: String,
    val category: String?,
    val unit: String?,
    val price: Double,
    val cost: Double,
    val stock: Int,
    val minStock: Int,
    val active: Boolean = true,
) { val low get() = stock <= minStock }
