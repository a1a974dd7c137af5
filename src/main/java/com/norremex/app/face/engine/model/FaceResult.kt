/*
 * Holds one detected face: its box, keyed landmark points, contour point lists, eye-open
 * probabilities and head angles.
 */
package com.norremex.app.face.engine.model

import android.graphics.PointF
import android.graphics.Rect

data class FaceResult(
    val boundingBox: Rect,
    val landmarks: Map<FaceLandmarkType, PointF>,
    val contours: Map<FaceContourType, List<PointF>>,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val headEulerAngleX: Float?,
    val headEulerAngleY: Float?,
    val headEulerAngleZ: Float?
) {
    /**
     * Counts are map sizes, so each type counts once however many points its contour holds.
     */
    val landmarkCount: Int get() = landmarks.size
    val contourCount: Int get() = contours.size
}
