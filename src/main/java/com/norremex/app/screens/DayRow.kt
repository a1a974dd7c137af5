/*
 * One history day with labels and optional check-in and check-out entries.
 */
package com.norremex.app.screens

import com.norremex.app.api.HistoryItem

internal data class DayRow(
    val dateKey: String,
    val weekday: String,
    val dateLabel: String,
    val checkIn: HistoryItem?,
    val checkOut: HistoryItem?
)
