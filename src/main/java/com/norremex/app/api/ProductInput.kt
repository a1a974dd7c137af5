/*
 * Holds product fields that are all nullable and default to null, so a caller sets only the fields
 * it has.
 */
package com.norremex.app.api

data class ProductInput(
    val name: String? = null,
    val sku: String? = null,
    val barcode: String? = null,
    val category: String? = null,
    val unit: String? = null,
    val price: Double? = null,
    val cost: Double? = null,
    val stock: Int? = null,
    val minStock: Int? = null,
    val active: Boolean? = null
)
