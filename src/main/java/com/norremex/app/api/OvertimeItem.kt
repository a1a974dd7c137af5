/*
 * Plain data holder for one overtime entry, with date and times kept as strings.
 */
package com.norremex.app.api

/**
 * durationMinutes is stored as given, not computed from startTime and endTime.
 */
data class OvertimeItem(
    val id: String,
    val date: String,
    val startTime: String,
    val endTime: String,
    val durationMinutes: Int,
    val reason: String?,
    val status: String,
)
