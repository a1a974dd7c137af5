/*
 * One history entry; the face and work-minute fields default to false or null, so callers may omit
 * them.
 */
package com.norremex.app.api

data class HistoryItem(
    val type: String,
    val serverTimestamp: String,
    val distanceMeters: Double,
    val status: String,
    val faceDetected: Boolean = false,
    val faceScore: Int? = null,
    val workMinutes: Int? = null
)
