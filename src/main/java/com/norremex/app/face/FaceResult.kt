/*
 * Bundles a face check's outcome; callers must give detection and liveness flags, and every other
 * field has a default.
 */
package com.norremex.app.face

data class FaceResult(
    val faceDetected: Boolean,
    val livenessPassed: Boolean,
    val match: Boolean = false,
    val score: Int? = null,
    val source: String = "LOKAL",
    val message: String? = null,
    val enrolled: Boolean = false,
    val basePhotoBase64: String? = null
)
