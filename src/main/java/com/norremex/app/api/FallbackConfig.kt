/*
 * Supplies one hard-coded office location with its radius, accuracy and drift limits in meters,
 * packed into a CompanyConfig whose other slots get null or an empty map.
 */
package com.norremex.app.api

/**
 * Every value is passed by position, so config() must follow CompanyConfig's parameter order.
 */
object FallbackConfig {
    const val OFFICE_NAME = "Example Head Office"
    const val ADDRESS = "1 Example Street, Example City, 00000"
    const val LATITUDE = -6.859486
    const val LONGITUDE = 107.922171
    const val RADIUS_METERS = 140.0
    const val MIN_ACCURACY_METERS = 50.0
    const val DRIFT_TOLERANCE_METERS = 70.0

    // Office settings used when no configuration is available from the server.
    fun config() = CompanyConfig(
        OFFICE_NAME,
        ADDRESS,
        LATITUDE,
        LONGITUDE,
        RADIUS_METERS,
        MIN_ACCURACY_METERS,
        null,
        null,
        null,
        DRIFT_TOLERANCE_METERS,
        null,
        emptyMap()
    )
}
