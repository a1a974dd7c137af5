package com.norremex.app.face.engine.model

/**
 * Canonical set of landmark types returned per detected face.
 */
enum class FaceLandmarkType {
    /**
     * Each type maps to a single point in FaceResult.landmarks.
     */
    LEFT_EYE,
    RIGHT_EYE,
    NOSE_BASE,
    LEFT_MOUTH,
    RIGHT_MOUTH,
    BOTTOM_MOUTH,
    LEFT_CHEEK,
    RIGHT_CHEEK,
    LEFT_EAR,
    RIGHT_EAR
}
