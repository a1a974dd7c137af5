/*
 * Runs Google ML Kit face detection on a Bitmap and converts the output into the app's own
 * FaceDetectionResult and FaceResult models. One FaceDetector, built once with contours, landmarks
 * and eye-open classification in accurate mode, serves every detect call until close releases it.
 * detect wraps the bitmap in an InputImage and suspends in processImage until the ML Kit task
 * finishes. It then maps only the first returned face through toFaceResult, which copies landmarks
 * and contours into enum-keyed maps.
 */
package com.norremex.app.face.engine.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import com.norremex.app.face.engine.model.FaceContourType
import com.norremex.app.face.engine.model.FaceDetectionResult
import com.norremex.app.face.engine.model.FaceLandmarkType
import com.norremex.app.face.engine.model.FaceResult
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * ML Kit Face Detection wrapper.
 * Mengekstrak landmark dan contour wajah menggunakan Google ML Kit.
 *
 * Headless — fokus hanya deteksi.
 */
class MlKitFaceDetector(context: Context) {

    /**
     * ML Kit reads the min face size as head width relative to image width, so faces narrower than
     * 0.12 of the image are not reported. Classification mode is what supplies the eye-open
     * probabilities used in toFaceResult.
     */
    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setMinFaceSize(0.12f) // Minimal 12% dari image
            .build()
    )

    /**
     * Deteksi wajah dari Bitmap.
     */
    suspend fun detect(bitmap: Bitmap, rotationDegrees: Int = 0): FaceDetectionResult {
        // Any Exception from building the InputImage or mapping the face lands in the catch
        // branch, giving faceDetected false, faceCount 0 and the exception message in error.
        return try {
            val image = InputImage.fromBitmap(bitmap, rotationDegrees)
            // A failed ML Kit task resumes with an empty list, so it is reported through the
            // no-face branch below, not through the catch branch.
            val faces = processImage(image)

            if (faces.isEmpty()) {
                FaceDetectionResult(
                    faceDetected = false,
                    faceCount = 0,
                    error = "Tidak ada wajah terdeteksi. Pastikan wajah menghadap kamera."
                )
            } else {
                // faceCount counts every detected face, but only the first face in ML Kit's list
                // is mapped; with three faces the result has faceCount 3 and a single FaceResult.
                FaceDetectionResult(
                    faceDetected = true,
                    faceCount = faces.size,
                    face = faces.first().toFaceResult()
                )
            }
        } catch (e: Exception) {
            FaceDetectionResult(
                faceDetected = false,
                faceCount = 0,
                error = "Gagal mendeteksi wajah: ${e.message}"
            )
        }
    }

    /**
     * Jalankan ML Kit pada InputImage; jika gagal, hasilnya daftar kosong.
     */
    private suspend fun processImage(image: InputImage): List<Face> =
        suspendCancellableCoroutine { cont ->
            detector.process(image)
                .addOnSuccessListener { faces -> cont.resume(faces) }
                .addOnFailureListener { cont.resume(emptyList()) }
        }

    // ─── Mapper ML Kit Face → FaceResult ───
    private fun Face.toFaceResult(): FaceResult {
        // A landmark ML Kit could not locate returns null and is left out, so callers must treat a
        // missing key as not found. Callers cannot rely on all ten entries being present.
        val landmarkMap = mutableMapOf<FaceLandmarkType, PointF>()

        getLandmark(FaceLandmark.LEFT_EYE)?.position?.let { landmarkMap[FaceLandmarkType.LEFT_EYE] = it }
        getLandmark(FaceLandmark.RIGHT_EYE)?.position?.let { landmarkMap[FaceLandmarkType.RIGHT_EYE] = it }
        getLandmark(FaceLandmark.NOSE_BASE)?.position?.let { landmarkMap[FaceLandmarkType.NOSE_BASE] = it }
        getLandmark(FaceLandmark.MOUTH_LEFT)?.position?.let { landmarkMap[FaceLandmarkType.LEFT_MOUTH] = it }
        getLandmark(FaceLandmark.MOUTH_RIGHT)?.position?.let { landmarkMap[FaceLandmarkType.RIGHT_MOUTH] = it }
        getLandmark(FaceLandmark.MOUTH_BOTTOM)?.position?.let { landmarkMap[FaceLandmarkType.BOTTOM_MOUTH] = it }
        getLandmark(FaceLandmark.LEFT_CHEEK)?.position?.let { landmarkMap[FaceLandmarkType.LEFT_CHEEK] = it }
        getLandmark(FaceLandmark.RIGHT_CHEEK)?.position?.let { landmarkMap[FaceLandmarkType.RIGHT_CHEEK] = it }
        getLandmark(FaceLandmark.LEFT_EAR)?.position?.let { landmarkMap[FaceLandmarkType.LEFT_EAR] = it }
        getLandmark(FaceLandmark.RIGHT_EAR)?.position?.let { landmarkMap[FaceLandmarkType.RIGHT_EAR] = it }

        // Only the nine contour types listed below are copied; any other contour ML Kit offers is
        // not carried into the result.
        val contourMap = mutableMapOf<FaceContourType, List<PointF>>()
        mapContour(FaceContour.FACE, FaceContourType.FACE, contourMap)
        mapContour(FaceContour.NOSE_BRIDGE, FaceContourType.NOSE_BRIDGE, contourMap)
        mapContour(FaceContour.NOSE_BOTTOM, FaceContourType.NOSE_BOTTOM, contourMap)
        mapContour(FaceContour.LEFT_EYE, FaceContourType.LEFT_EYE, contourMap)
        mapContour(FaceContour.RIGHT_EYE, FaceContourType.RIGHT_EYE, contourMap)
        mapContour(FaceContour.LEFT_EYEBROW_TOP, FaceContourType.LEFT_EYEBROW_TOP, contourMap)
        mapContour(FaceContour.RIGHT_EYEBROW_TOP, FaceContourType.RIGHT_EYEBROW_TOP, contourMap)
        mapContour(FaceContour.UPPER_LIP_TOP, FaceContourType.UPPER_LIP_TOP, contourMap)
        mapContour(FaceContour.LOWER_LIP_BOTTOM, FaceContourType.LOWER_LIP_BOTTOM, contourMap)

        // The eye-open probabilities are nullable in ML Kit when they cannot be computed, and the
        // three Euler angles give head rotation in degrees.
        return FaceResult(
            boundingBox = boundingBox,
            landmarks = landmarkMap,
            contours = contourMap,
            leftEyeOpenProbability = leftEyeOpenProbability,
            rightEyeOpenProbability = rightEyeOpenProbability,
            headEulerAngleX = headEulerAngleX,
            headEulerAngleY = headEulerAngleY,
            headEulerAngleZ = headEulerAngleZ
        )
    }

    private fun Face.mapContour(
        src: Int,
        type: FaceContourType,
        into: MutableMap<FaceContourType, List<PointF>>
    ) {
        // A contour that is null or has no points adds no entry, so every value in the map is a
        // non-empty point list.
        val contour = getContour(src)
        if (contour != null && contour.points.isNotEmpty()) {
            into[type] = contour.points
        }
    }

    fun close() {
        // Releases the detector that every detect call shares; call it once the owner no longer
        // needs detection.
        detector.close()
    }
}
