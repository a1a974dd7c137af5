package com.norremex.app.face.engine.model

/**
 * Result from comparing two face templates.
 */
data class FaceMatchResult(
    val score: Double = 0.0,
    val isMatch: Boolean = false,
    val isNearMatch: Boolean = false,
    val faceDetected: Boolean = false,
    val message: String? = null
)
