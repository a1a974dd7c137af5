/*
 * Carries the result of syncing one item, matched back by clientId.
 */
package com.norremex.app.api

/**
 * Only clientId and ok have no defaults; other fields fall back to false, null or 0.
 */
data class SyncItemResult(
    val clientId: String,
    val ok: Boolean,
    val duplicate: Boolean = false,
    val message: String? = null,
    val status: String? = null,
    val lateMinutes: Int = 0,
    val geoStatus: String? = null,
    val verificationStatus: String? = null,
    val rejectedOutOfRange: Boolean = false,
)
