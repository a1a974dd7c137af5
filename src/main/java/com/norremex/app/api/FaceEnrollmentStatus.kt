/*
 * Reports face enrollment state; outdated defaults to false when not given.
 */
package com.norremex.app.api

data class FaceEnrollmentStatus(
    val enrolled: Boolean,
    val sampleCount: Int,
    val hasBasePhoto: Boolean,
    val outdated: Boolean = false,
)
