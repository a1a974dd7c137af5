package com.norremex.app.face.engine.model

/**
 * Canonical set of contour types returned per detected face. Each type keys one point list in
 * FaceResult.contours.
 */
enum class FaceContourType {
    FACE,
    NOSE_BRIDGE,
    NOSE_BOTTOM,
    LEFT_EYE,
    RIGHT_EYE,
    LEFT_EYEBROW_TOP,
    RIGHT_EYEBROW_TOP,
    UPPER_LIP_TOP,
    LOWER_LIP_BOTTOM
}
