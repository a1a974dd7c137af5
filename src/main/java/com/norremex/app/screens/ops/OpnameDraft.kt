/*
 * Holds one product's stock with its in, out and reject quantities and a note.
 */
package com.norremex.app.screens.ops

internal data class OpnameDraft(
    val productId: String,
    val name: String,
    val sku: String?,
    val unit: String?,
    val stock: Int,
    val qtyIn: Int,
    val qtyOut: Int,
    val qtyReject: Int,
    val note: String,
)
