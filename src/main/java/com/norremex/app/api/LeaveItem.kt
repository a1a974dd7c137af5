/*
 * One leave request with a date range and status; the attachment fields default to none, so
 * callers may omit them.
 */
package com.norremex.app.api

data class LeaveItem(
    val id: String,
    val category: String,
    val startDate: String,
    val endDate: String,
    val reason: String?,
    val status: String,
    val hasAttachment: Boolean = false,
    val attachmentUrl: String? = null
)
