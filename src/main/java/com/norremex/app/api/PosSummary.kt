/*
 * Holds aggregate sale figures: a count plus total, cash and non-cash amounts.
 */
package com.norremex.app.api

data class PosSummary(
    val count: Int,
    val total: Double,
    val cash: Double,
    val nonCash: Double
)
