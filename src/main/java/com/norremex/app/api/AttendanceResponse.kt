package com.norremex.app.api

data class AttendanceResponse(
    val type: String,
    val distanceMeters: Double,
    val serverTimestamp: String?,
    val status: String? = null,
    /** Check-in telat berapa menit */
    val lateMinutes: Int = 0,
    /** Hasil validasi GPS dari server */
    val geoStatus: String? = null,
    /** Status face verification server */
    val verificationStatus: String? = null,
    val offlineSync: Boolean = false,
    val note: String? = null,
) {
    /**
     * Only the exact value "NEEDED" counts; null or any other status gives false.
     */
    val needsVerification: Boolean
        get() = verificationStatus == "NEEDED"
}
