// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (ML Kit is not served here): the
// members the app reads. Probabilities are null when classification was not asked for.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face internal constructor(
    val boundingBox: Rect,
    private val landmarks: Map<Int, FaceLandmark>,
    private val contours: Map<Int, FaceContour>,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
) {
    fun getLandmark(landmarkType: Int): FaceLandmark? = landmarks[landmarkType]

    fun getContour(contourType: Int): FaceContour? = contours[contourType]
}
