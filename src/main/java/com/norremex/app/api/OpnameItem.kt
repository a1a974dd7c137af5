/*
 * Holds one product's system and counted stock, diff, movement quantities and optional note;
 * productId and sku may be null.
 */
package com.norremex.app.api

data class OpnameItem(
    val productId: String?,
    val productName: String,
    val sku: String?,
    val systemStock: Int,
    val countedStock: Int,
    val diff: Int,
    val qtyIn: Int = 0,
    val qtyOut: Int = 0,
    val qtyReject: Int = 0,
    val note: String? = null,
)
