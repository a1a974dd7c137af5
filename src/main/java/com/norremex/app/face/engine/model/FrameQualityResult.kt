package com.norremex.app.face.engine.model

/**
 * Per-frame quality assessment.
 */
data class FrameQualityResult(
    val faceDetected: Boolean = false,

    /**
     * Heuristic quality score of the frame.
     */
    val qualityScore: Double = 0.0,

    val eyesOpen: Boolean = false,
    val centered: Boolean = false,
    val largeEnough: Boolean = false,

    /**
     * True when the frame is suitable for capture.
     */
    val capturable: Boolean = false,

    /**
     * Optional guidance message for the frame.
     */
    val message: String? = null
)
