/*
 * Holds one day's attendance: check times, shift details and status flags.
 */
package com.norremex.app.api

/**
 * Both check times must be passed, though either may be null; other fields have defaults.
 */
data class TodayAttendance(
    val checkInAt: String?,
    val checkOutAt: String?,
    val status: String? = null,
    val lateMinutes: Int = 0,
    val shiftName: String? = null,
    val shiftStart: String? = null,
    val shiftEnd: String? = null,
    val isOffToday: Boolean = false,
    val geoStatus: String? = null,
    val verificationStatus: String? = null,
    val offlineSync: Boolean = false,
)
