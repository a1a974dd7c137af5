package com.norremex.app.face.engine.model

/** Hasil satu pemeriksaan liveness. */
data class LivenessCheckResult(
    val faceDetected: Boolean = false,
    val faceCount: Int = 0,
    val eyesOpen: Boolean = false,
    val isFrontal: Boolean = false,
    val headAngleX: Float? = null,
    val headAngleY: Float? = null,
    val headAngleZ: Float? = null,
    val isLive: Boolean = false,
    val message: String? = null
)
