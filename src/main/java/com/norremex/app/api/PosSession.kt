/*
 * Holds a cashier session; closing, expected and difference cash may be null.
 */
package com.norremex.app.api

data class PosSession(
    val id: String,
    val cashierName: String?,
    val openingCash: Double,
    val closingCash: Double?,
    val expectedCash: Double?,
    val cashDiff: Double?,
    val status: String,
    val openedAt: String?
)
