/*
 * Turns one detected face into a versioned JSON signature of integer shape features.
 * extractSignature gathers landmark ratios, contour ratios and FaceShapeDescriptor's radial
 * profile into one map, with later entries overwriting earlier ones that have the same key, then
 * writes {"v":4,"f":{...}}. Each landmark and contour feature is one distance of the face divided
 * by another and scaled, so it does not change with how large the face appears in the image. A
 * feature whose points are missing or whose divisor is not positive is left out instead of being
 * set to zero.
 */
package com.norremex.app.face.engine.core

import android.graphics.PointF

import com.norremex.app.face.engine.model.FaceContourType
import com.norremex.app.face.engine.model.FaceLandmarkType
import com.norremex.app.face.engine.model.FaceResult
import com.norremex.app.face.engine.util.FaceShapeDescriptor
import com.norremex.app.face.engine.util.GeoUtils

import org.json.JSONObject

object FaceFeatureExtractor {
    const val CONSERVATIVE_MARGIN_PERCENT = 5

    const val LOOSE_DIFF = 11

    const val TIGHT_DIFF = 5

    const val REJECT_DIFF = 22

    const val OUTLIER_DIFF_THRESHOLD = 24

    const val MIN_COMMON_FEATURES = 14

    fun extractSignature(face: FaceResult): String? {
        val features = linkedMapOf<String, Number>()

        features.putAll(extractLandmarkFeatures(face))
        features.putAll(extractContourFeatures(face))
        // Profil radial — ciri bentuk wajah (lihat FaceShapeDescriptor).
        features.putAll(FaceShapeDescriptor.radialProfile(face))

        // Returns null only when all three sources yield nothing, so a face with no usable points
        // gives no signature rather than an empty one.
        if (features.isEmpty()) return null

        val json = JSONObject()
        // toInt() drops any fraction in the radial profile values, so 12.9 is stored as 12.
        features.forEach { (key, value) -> json.put(key, value.toInt()) }

        // The outer object keeps the format number 4 under "v" next to the feature map under "f".
        return JSONObject()
            .put("v", 4)
            .put("f", json)
            .toString()
    }

    /**
     * Uses the distance between the eyes as the unit for most ratios. For example, with the eyes
     * 100 px apart and the left eye 80 px from the nose base, eye_l_nose is bounded(80 / 100 *
     * 150) = bounded(120).
     */
    fun extractLandmarkFeatures(face: FaceResult): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        val landmarks = face.landmarks

        val leftEye = landmarks.point(FaceLandmarkType.LEFT_EYE)
        val rightEye = landmarks.point(FaceLandmarkType.RIGHT_EYE)
        val noseBase = landmarks.point(FaceLandmarkType.NOSE_BASE)
        val leftMouth = landmarks.point(FaceLandmarkType.LEFT_MOUTH)
        val rightMouth = landmarks.point(FaceLandmarkType.RIGHT_MOUTH)
        val bottomMouth = landmarks.point(FaceLandmarkType.BOTTOM_MOUTH)
        val leftCheek = landmarks.point(FaceLandmarkType.LEFT_CHEEK)
        val rightCheek = landmarks.point(FaceLandmarkType.RIGHT_CHEEK)
        val leftEar = landmarks.point(FaceLandmarkType.LEFT_EAR)
        val rightEar = landmarks.point(FaceLandmarkType.RIGHT_EAR)

        val eyeDistance = GeoUtils.dist(leftEye, rightEye)
        // This test guards every division by eyeDistance below, so no eye-based feature is written
        // when that distance is not positive.
        if (eyeDistance > 0.0) {
            if (leftEye != null && noseBase != null) {
                result["eye_l_nose"] = GeoUtils.bounded((GeoUtils.dist(leftEye, noseBase) / eyeDistance) * 150.0)
            }
            if (rightEye != null && noseBase != null) {
                result["eye_r_nose"] = GeoUtils.bounded((GeoUtils.dist(rightEye, noseBase) / eyeDistance) * 150.0)
            }
            if (leftEar != null && rightEar != null) {
                result["ear_width_ratio"] = GeoUtils.bounded((GeoUtils.dist(leftEar, rightEar) / eyeDistance) * 100.0)
            }
            if (leftCheek != null && rightCheek != null) {
                result["cheek_width_ratio"] = GeoUtils.bounded((GeoUtils.dist(leftCheek, rightCheek) / eyeDistance) * 100.0)
            }
            if (leftEye != null && leftCheek != null) {
                result["eye_l_cheek_l"] = GeoUtils.bounded((GeoUtils.dist(leftEye, leftCheek) / eyeDistance) * 100.0)
            }
            if (rightEye != null && rightCheek != null) {
                result["eye_r_cheek_r"] = GeoUtils.bounded((GeoUtils.dist(rightEye, rightCheek) / eyeDistance) * 100.0)
            }
        }

        // Mouth features divide by mouth width, so they are computed only when both corners exist
        // and are apart.
        if (leftMouth != null && rightMouth != null) {
            val mouthWidth = GeoUtils.dist(leftMouth, rightMouth)
            if (mouthWidth > 0.0) {
                if (eyeDistance > 0.0) {
                    result["mouth_width_eye_ratio"] = GeoUtils.bounded((mouthWidth / eyeDistance) * 100.0)
                }
                if (noseBase != null) {
                    // Distance from the nose base to the midpoint of the mouth corners; it is the
                    // divisor for mouth_width_nose_ratio and gets its own zero check.
                    val noseMouth = GeoUtils.dist(noseBase, GeoUtils.midpoint(leftMouth, rightMouth))
                    if (noseMouth > 0.0) {
                        result["mouth_width_nose_ratio"] = GeoUtils.bounded((mouthWidth / noseMouth) * 100.0)
                    }
                }
                if (bottomMouth != null) {
                    val mouthMid = GeoUtils.midpoint(leftMouth, rightMouth)
                    val mouthChin = GeoUtils.dist(mouthMid, bottomMouth)
                    // Distance from the corner midpoint to the bottom mouth point, as a percentage
                    // of mouth width.
                    result["mouth_height_width_ratio"] = GeoUtils.bounded((mouthChin / mouthWidth) * 100.0)
                }
            }
        }

        if (noseBase != null && bottomMouth != null && leftMouth != null && rightMouth != null) {
            // Mouth width is recomputed here, so this feature does not depend on the block above.
            val mouthWidth = GeoUtils.dist(leftMouth, rightMouth)
            if (mouthWidth > 0.0) {
                result["nose_chin_mouth_ratio"] = GeoUtils.bounded((GeoUtils.dist(noseBase, bottomMouth) / mouthWidth) * 100.0)
            }
        }

        return result
    }

    /**
     * Gives null when the detector reported no such landmark, which the callers use to skip
     * features.
     */
    private fun Map<FaceLandmarkType, PointF>.point(type: FaceLandmarkType): PointF? = this[type]

    /**
     * Normalizes against the face outline: widths are divided by its width from GeoUtils, and
     * vertical positions are measured from GeoUtils.top as a share of its height. For example, top
     * 200, height 400 and a nose bridge starting at y 300 give bounded(25).
     */
    fun extractContourFeatures(face: FaceResult): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        val contours = face.contours

        val faceContour = contour(contours, FaceContourType.FACE)
        val noseBridge = contour(contours, FaceContourType.NOSE_BRIDGE)
        val noseBottom = contour(contours, FaceContourType.NOSE_BOTTOM)
        val leftEye = contour(contours, FaceContourType.LEFT_EYE)
        val rightEye = contour(contours, FaceContourType.RIGHT_EYE)
        val leftEyebrow = contour(contours, FaceContourType.LEFT_EYEBROW_TOP)
        val rightEyebrow = contour(contours, FaceContourType.RIGHT_EYEBROW_TOP)
        val upperLip = contour(contours, FaceContourType.UPPER_LIP_TOP)
        val lowerLip = contour(contours, FaceContourType.LOWER_LIP_BOTTOM)

        // An outline with fewer than four points yields no contour features at all, not even the
        // aspect ratio.
        if (faceContour == null || faceContour.size < 4) return result

        val faceWidth = GeoUtils.width(faceContour)
        val faceHeight = GeoUtils.height(faceContour)

        // Guards the divisions below; an outline with no width or height returns the empty map.
        if (faceWidth <= 0.0 || faceHeight <= 0.0) return result

        result["face_aspect_ratio"] = GeoUtils.bounded((faceHeight / faceWidth) * 100.0)

        noseBridge?.takeIf { it.isNotEmpty() }?.let {
            // The first bridge point, in the order the detector supplies them, serves as the nose
            // top.
            val noseTop = it.first()
            result["nose_top_rel"] = GeoUtils.bounded(((noseTop.y - GeoUtils.top(faceContour)) / faceHeight) * 100.0)
        }

        noseBottom?.takeIf { it.isNotEmpty() }?.let {
            // Takes the largest y among the nose-bottom points.
            val noseBottomY = it.maxOf { point -> point.y }
            result["nose_bottom_rel"] = GeoUtils.bounded(((noseBottomY - GeoUtils.top(faceContour)) / faceHeight) * 100.0)
            val noseWidth = GeoUtils.width(it)
            if (noseWidth > 0.0) {
                result["nose_width_rel"] = GeoUtils.bounded((noseWidth / faceWidth) * 100.0)
            }
        }

        leftEye?.takeIf { it.isNotEmpty() }?.let {
            result["eye_l_width_rel"] = GeoUtils.bounded((GeoUtils.width(it) / faceWidth) * 100.0)
        }
        rightEye?.takeIf { it.isNotEmpty() }?.let {
            result["eye_r_width_rel"] = GeoUtils.bounded((GeoUtils.width(it) / faceWidth) * 100.0)
        }

        leftEyebrow?.takeIf { it.isNotEmpty() }?.let {
            // Takes the smallest y of the eyebrow top contour, the opposite choice from the nose
            // bottom.
            val eyebrowY = it.minOf { point -> point.y }
            result["brow_l_rel"] = GeoUtils.bounded(((eyebrowY - GeoUtils.top(faceContour)) / faceHeight) * 100.0)
        }
        rightEyebrow?.takeIf { it.isNotEmpty() }?.let {
            val eyebrowY = it.minOf { point -> point.y }
            result["brow_r_rel"] = GeoUtils.bounded(((eyebrowY - GeoUtils.top(faceContour)) / faceHeight) * 100.0)
        }

        upperLip?.takeIf { it.isNotEmpty() }?.let {
            result["lip_upper_width_rel"] = GeoUtils.bounded((GeoUtils.width(it) / faceWidth) * 100.0)
        }
        lowerLip?.takeIf { it.isNotEmpty() }?.let {
            result["lip_lower_width_rel"] = GeoUtils.bounded((GeoUtils.width(it) / faceWidth) * 100.0)
        }

        return result
    }

    private fun contour(
        contours: Map<FaceContourType, List<PointF>>,
        type: FaceContourType
    ): List<PointF>? {
        // Treats an empty point list the same as a missing contour, so callers only need a null
        // check.
        return contours[type]?.takeIf { it.isNotEmpty() }
    }

}
