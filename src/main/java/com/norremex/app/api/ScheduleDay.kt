/*
 * One schedule day; the shift name and times are nullable alongside the off flag.
 */
package com.norremex.app.api

data class ScheduleDay(
    val date: String,
    val off: Boolean,
    val shiftName: String?,
    val startTime: String?,
    val endTime: String?
)
