/*
 * Holds one queued attendance record with location, face-check results, timestamps and a retry
 * count.
 */
package com.norremex.app.api

data class PendingAttendance(
    val clientId: String,
    val type: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val isMockLocation: Boolean,
    val faceDetected: Boolean,
    val livenessPassed: Boolean,
    val faceScore: Int?,
    val faceVerifySource: String?,
    val clientTimestamp: Long,
    val queuedAt: Long,
    val attempts: Int = 0,
    val note: String? = null
) {
    /**
     * Recomputed on each read, so it keeps growing while queued: queued 5,000 ms ago gives 5000.
     */
    val ageMillis get() = System.currentTimeMillis() - queuedAt
}
