package com.norremex.app.location

/**
 * Callers must handle all four cases, and a Success can still be a mock location.
 */
sealed class LocationResult {
    /** Lokasi berhasil didapat. */
    data class Success(
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Float,
        val isMock: Boolean
    ) : LocationResult()

    /** Izin lokasi belum diberikan. */
    data object MissingPermission : LocationResult()

    /** GPS/layanan lokasi tidak aktif. */
    data object GpsDisabled : LocationResult()

    /** Gagal mengambil lokasi (timeout, dll). */
    data class Error(val message: String) : LocationResult()
}
