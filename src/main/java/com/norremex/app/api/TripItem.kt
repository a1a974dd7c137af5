/*
 * Holds one trip with its last known position.
 */
package com.norremex.app.api

/**
 * Every field must be passed; only id and status are non-null.
 */
data class TripItem(
    val id: String,
    val code: String?,
    val driverName: String?,
    val vehicle: String?,
    val destination: String?,
    val note: String?,
    val status: String,
    val lastLat: Double?,
    val lastLng: Double?,
    val createdAt: String?,
)
