package com.norremex.app.api

import com.norremex.app.ui.theme.AppTheme

data class CompanyConfig(
    val officeName: String?,
    val address: String?,
    val officeLatitude: Double,
    val officeLongitude: Double,
    val officeRadiusMeters: Double,
    /** Akurasi fix GPS minimum (m) */
    val minimumLocationAccuracyMeters: Double,
    val shiftName: String?,
    val shiftStart: String?,
    val shiftEnd: String?,
    val gpsDriftToleranceMeters: Double = 0.0,
    // Radius efektif dari server; bila null dihitung klien: min(r + g, r × 1.5 + 50).
    val effectiveRadiusMetersFromServer: Double? = null,
    // Map fitur modul; kunci yang tidak ada dianggap ON.
    val features: Map<String, Boolean> = emptyMap(),
    // Tema aplikasi; boleh null.
    val theme: AppTheme? = null
) {
    /**
     * Only an explicit false turns a feature off.
     */
    fun feature(key: String): Boolean = features[key] ?: true

    /**
     * Example: radius 100 with drift 30 gives 130, while drift 200 is capped at 100 × 1.5 + 50 =
     * 200. Negative drift counts as zero.
     */
    val effectiveRadiusMeters: Double
        get() = effectiveRadiusMetersFromServer ?: (
            officeRadiusMeters + gpsDriftToleranceMeters.coerceAtLeast(0.0)
        ).coerceAtMost(officeRadiusMeters * 1.5 + 50.0)
}
