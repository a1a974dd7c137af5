/*
 * Holds one point-of-sale sale as immutable values, with amounts as Double.
 */
package com.norremex.app.api

/**
 * Callers that skip the defaulted tax, memberDiscount or customerName must name the later
 * arguments.
 */
data class PosSale(
    val id: String,
    val code: String?,
    val cashierName: String?,
    val subtotal: Double,
    val discount: Double,
    val tax: Double = 0.0,
    val memberDiscount: Double = 0.0,
    val customerName: String? = null,
    val total: Double,
    val paid: Double,
    val change: Double,
    val paymentMethod: String,
    val status: String,
    val createdAt: String?
)
