/*
 * Plain data holder for one log row: a product with its in, out and reject counts, plus mostly
 * nullable context fields.
 */
package com.norremex.app.api

/**
 * Only id, productName, the three counts and status are non-null.
 */
data class OpnameLogRow(
    val id: String,
    val opnameId: String?,
    val productName: String,
    val sku: String?,
    val qtyIn: Int,
    val qtyOut: Int,
    val qtyReject: Int,
    val note: String?,
    val employeeName: String?,
    val kind: String?,
    val area: String?,
    val status: String,
    val createdAt: String?,
)
