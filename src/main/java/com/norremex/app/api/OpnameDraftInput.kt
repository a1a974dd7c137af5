/*
 * Holds one product's in, out, reject and counted quantities and a note, each defaulting to zero
 * or empty.
 */
package com.norremex.app.api

data class OpnameDraftInput(
    val productId: String,
    val productName: String,
    val qtyIn: Int = 0,
    val qtyOut: Int = 0,
    val qtyReject: Int = 0,
    val countedStock: Int = 0,
    val useCounted: Boolean = false,
    val note: String = "",
)
