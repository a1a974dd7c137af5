/*
 * Holds one date's rows with in, out and reject totals.
 */
package com.norremex.app.api

data class OpnameLog(
    val date: String,
    val items: List<OpnameLogRow>,
    val totalIn: Int,
    val totalOut: Int,
    val totalReject: Int,
)
