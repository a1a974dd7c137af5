/*
 * Holds point-of-sale settings as one immutable record; only storeName may be null.
 */
package com.norremex.app.api

data class PosSettings(
    val taxRate: Double,
    val taxEnabled: Boolean,
    val splitPaymentEnabled: Boolean,
    val lowStockThreshold: Int,
    val storeName: String?
)
