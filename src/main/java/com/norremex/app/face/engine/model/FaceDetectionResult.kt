package com.norremex.app.face.engine.model

/**
 * Face detection result with the primary detected face, if any.
 */
data class FaceDetectionResult(
    val faceDetected: Boolean = false,
    /** Total number of faces detected in the image (may be > 1). */
    val faceCount: Int = 0,
    val face: FaceResult? = null,
    /** Non-null when detection itself failed. */
    val error: String? = null
)
