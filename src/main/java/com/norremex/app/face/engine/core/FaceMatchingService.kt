/*
 * Wraps one ML Kit based face detector and turns each frame it detects into a result for the UI: a
 * liveness check, a live framing score, signature or template matching against stored samples, or
 * a raw yaw/template probe. Every public method runs its own detection pass on the bitmap and
 * rotation given, then reads eye-open probabilities, Euler angles, bounding box, landmarks or
 * contours from the returned face. Signatures go through FaceFeatureExtractor and FaceMatcher,
 * while templates go through FaceTemplateExtractor and FaceTemplateMatcher. The two formats are
 * produced and compared by separate paths. All methods share the one detector, and reset closes it
 * without reopening.
 */
package com.norremex.app.face.engine.core

import android.content.Context
import android.graphics.Bitmap
import com.norremex.app.face.engine.model.FaceDetectionResult
import com.norremex.app.face.engine.model.FaceMatchResult
import com.norremex.app.face.engine.model.FaceResult
import com.norremex.app.face.engine.model.FrameQualityResult
import com.norremex.app.face.engine.model.LivenessCheckResult
import com.norremex.app.face.engine.util.FaceTemplateExtractor
import com.norremex.app.face.engine.util.FaceTemplateMatcher
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

class FaceMatchingService(context: Context) {
    /**
     * Shared by every method; it is closed only in reset, after which no method here creates a new
     * one.
     */
    private val detector = MlKitFaceDetector(context)

    suspend fun checkLiveness(
        bitmap: Bitmap,
        rotationDegrees: Int = 0,
        eyeOpenThreshold: Double = 0.4,
        maxEulerAngleDeg: Double = 20.0
    ): LivenessCheckResult {
        // On a failed detection, the detector's own error text is preferred over the generic
        // message.
        val detectionResult = detector.detect(bitmap, rotationDegrees)
        val face = detectionResult.face

        if (!detectionResult.faceDetected || face == null) {
            return LivenessCheckResult(
                faceDetected = false,
                message = detectionResult.error ?: "Wajah tidak terdeteksi."
            )
        }

        // Frames with several faces stop here, before any eye or angle test, and report the count.
        if (detectionResult.faceCount != 1) {
            return LivenessCheckResult(
                faceDetected = true,
                faceCount = detectionResult.faceCount,
                message = "Pastikan hanya satu wajah yang terlihat di kamera."
            )
        }

        // A missing eye probability counts as 0.5, so with the default 0.4 threshold an unknown
        // eye still passes.
        val leftEye = face.leftEyeOpenProbability ?: 0.5f
        val rightEye = face.rightEyeOpenProbability ?: 0.5f
        val eyesOpen = leftEye >= eyeOpenThreshold && rightEye >= eyeOpenThreshold

        val eulerX = face.headEulerAngleX
        val eulerY = face.headEulerAngleY
        val eulerZ = face.headEulerAngleZ
        // Only pitch (X) and yaw (Y) are limited; roll (Z) is reported but never rejects a face. A
        // null angle is read as 0 and therefore counts as frontal.
        val isFrontal = abs(eulerX ?: 0f) <= maxEulerAngleDeg &&
                abs(eulerY ?: 0f) <= maxEulerAngleDeg
        val isValid = eyesOpen && isFrontal

        // Closed eyes are reported before a turned head, so only the first failing condition
        // reaches the user.
        val message = when {
            !eyesOpen -> "Buka kedua mata Anda menghadap kamera."
            !isFrontal -> "Hadapkan wajah lurus ke kamera (bukan menoleh / miring)."
            else -> "Wajah terverifikasi — terdeteksi hidup & frontal."
        }

        return LivenessCheckResult(
            faceDetected = true,
            faceCount = detectionResult.faceCount,
            eyesOpen = eyesOpen,
            isFrontal = isFrontal,
            headAngleX = eulerX,
            headAngleY = eulerY,
            headAngleZ = eulerZ,
            isLive = isValid,
            message = message
        )
    }

    suspend fun detectFace(bitmap: Bitmap, rotationDegrees: Int = 0): FaceDetectionResult {
        return detector.detect(bitmap, rotationDegrees)
    }

    /**
     * Penilaian kualitas frame live untuk panduan/traffic-light presensi.
     * Pusat/ukuran wajah dibandingkan langsung dengan ukuran bitmap.
     *
     * @param targetCenterDistance ambang jarak pusat wajah ke pusat frame (relatif ukuran frame)
     * @param minFaceSizeRatio ukuran wajah minimal relatif ukuran frame
     */
    suspend fun assessFrameQuality(
        bitmap: Bitmap,
        rotationDegrees: Int = 0,
        eyeOpenThreshold: Double = 0.4,
        targetCenterDistance: Double = 0.22,
        minFaceSizeRatio: Double = 0.28
    ): FrameQualityResult {
        // Unlike checkLiveness, this path has no face-count check and scores whichever face the
        // detector returns.
        val detection = detector.detect(bitmap, rotationDegrees)
        val face = detection.face
        if (!detection.faceDetected || face == null) {
            return FrameQualityResult(
                faceDetected = false,
                message = "Posisikan wajah Anda di dalam bingkai."
            )
        }

        val landmarksOk = face.landmarks.isNotEmpty()
        val contoursOk = face.contours.isNotEmpty()
        val frameWidth = bitmap.width.toDouble()
        val frameHeight = bitmap.height.toDouble()
        val faceCenterX = face.boundingBox.exactCenterX()
        val faceCenterY = face.boundingBox.exactCenterY()
        // The face centre is normalised to 0..1 of the bitmap, so dx and dy are offsets from the
        // frame centre in 0..0.5.
        val dx = abs(faceCenterX / frameWidth - 0.5)
        val dy = abs(faceCenterY / frameHeight - 0.5)
        val centerDistance = sqrt(dx * dx + dy * dy)
        // The larger of the width and height fractions is used, so a tall narrow box counts by its
        // height.
        val sizeRatio = max(face.boundingBox.width() / frameWidth, face.boundingBox.height() / frameHeight)
        val centered = centerDistance <= targetCenterDistance
        val bigEnough = sizeRatio >= minFaceSizeRatio
        val le = face.leftEyeOpenProbability ?: 0.5f
        val re = face.rightEyeOpenProbability ?: 0.5f
        val eyesOpen = le >= eyeOpenThreshold && re >= eyeOpenThreshold

        // Kualitas diubah ke persen untuk traffic-light.
        val qPos = (1.0 - centerDistance / 0.5).coerceIn(0.0, 1.0)
        // For example, a centred face (distance 0, qPos 1) with sizeRatio 0.30 gives qSize 0.5.
        // Open eyes and both landmarks and contours then give 45 + 17.5 + 12 + 8 = 82.5, which
        // rounds to 83.
        val qSize = (sizeRatio / 0.60).coerceIn(0.0, 1.0)
        // The weights add up to 100 at most (45 + 35 + 12 + 8). The floor is 8, from closed eyes
        // (6) and no landmarks (2).
        val score = qPos * 45.0 + qSize * 35.0 +
            (if (eyesOpen) 12.0 else 6.0) +
            (if (landmarksOk && contoursOk) 8.0 else if (landmarksOk) 5.0 else 2.0)
        // The score is only shown to the user. Capturability depends on the centred and size tests
        // alone, not on the score or the eyes.
        val quality = Math.round(score).toDouble()
        // A face can be ready with closed eyes; the message then asks the user to open them
        // without blocking capture.
        val ready = centered && bigEnough

        val message = when {
            !centered -> "Posisikan wajah Anda di tengah bingkai."
            !bigEnough -> "Dekatkan wajah Anda ke kamera."
            !eyesOpen -> "Wajah siap! Buka mata Anda agar terlihat jelas."
            else -> "Wajah siap! Tekan tombol untuk mengambil."
        }

        return FrameQualityResult(
            faceDetected = true,
            qualityScore = quality,
            eyesOpen = eyesOpen,
            centered = centered,
            largeEnough = bigEnough,
            capturable = ready,
            message = message
        )
    }

    suspend fun verifyFace(
        bitmap: Bitmap,
        storedSignature: String,
        thresholdPercent: Int,
        rotationDegrees: Int = 0
    ): FaceMatchResult {
        val detectionResult = detector.detect(bitmap, rotationDegrees)
        val face = detectionResult.face

        if (!detectionResult.faceDetected || face == null) {
            return FaceMatchResult(
                faceDetected = false,
                message = detectionResult.error ?: "Wajah tidak terdeteksi."
            )
        }

        // A null signature means the face could not be encoded, and that is reported as poor
        // quality rather than no face.
        val queryFeature = FaceFeatureExtractor.extractSignature(face)
            ?: return FaceMatchResult(
                faceDetected = true,
                message = "Kualitas wajah kurang baik. Coba posisikan wajah lebih dekat."
            )

        // Cocokkan dengan BENTUK + GEOMETRI terpisah — tidak hanya skor persen.
        val dec = FaceMatcher.pairScore(queryFeature, storedSignature, thresholdPercent)
        // The unified score drives the percent shown. The match decision itself comes from
        // dec.matched, not from comparing this number here.
        val percent = dec.unified
        // The near-match bar is the matcher's effective threshold raised to at least 90.
        val nearThreshold = FaceMatcher.effectiveThreshold(thresholdPercent).coerceAtLeast(90)
        val isMatch = dec.matched
        // A near match is only possible when the full match failed.
        val isNearMatch = !isMatch && percent >= nearThreshold

        val message = when {
            isMatch -> "Wajah cocok (" + percent.toInt() + "% • bentuk " + dec.intrinsic.toInt() + "% / geometri " + dec.geometric.toInt() + "%)"
            isNearMatch -> "Wajah hanya agak mirip (" + percent.toInt() + "%) — bentuk/geometri belum identik. Butuh bentuk≥88% & geometri≥87%."
            else -> "Wajah tidak cocok (" + percent.toInt() + "%). Dibutuhkan minimal " + nearThreshold + "% (bentuk≥88% & geometri≥87%)."
        }

        return FaceMatchResult(
            score = percent,
            isMatch = isMatch,
            isNearMatch = isNearMatch,
            faceDetected = true,
            message = message
        )
    }

    suspend fun verifyFaceMultiSample(
        bitmap: Bitmap,
        storedSignatures: List<String>,
        thresholdPercent: Int,
        rotationDegrees: Int = 0
    ): FaceMatchResult {
        val detectionResult = detector.detect(bitmap, rotationDegrees)
        val face = detectionResult.face

        if (!detectionResult.faceDetected || face == null) {
            return FaceMatchResult(
                faceDetected = false,
                message = detectionResult.error ?: "Wajah tidak terdeteksi."
            )
        }

        val queryFeature = FaceFeatureExtractor.extractSignature(face)
            ?: return FaceMatchResult(
                faceDetected = true,
                message = "Kualitas wajah kurang baik. Coba posisikan wajah lebih dekat."
            )

        // Combining several stored signatures is left entirely to FaceMatcher.robustMatch,
        // including the score, the thresholds and the near-match flag.
        val decision = FaceMatcher.robustMatch(queryFeature, storedSignatures, thresholdPercent)

        val message = when {
            decision.isMatch -> "Wajah cocok (" + decision.score.toInt() + "%)"
            decision.isNearMatch -> "Wajah hanya agak mirip (" + decision.score.toInt() + "%) — belum cukup identik. Butuh minimal " + decision.effectiveThreshold + "%."
            else -> "Wajah tidak cocok (" + decision.score.toInt() + "%). Dibutuhkan minimal " + decision.effectiveThreshold + "%."
        }

        return FaceMatchResult(
            score = decision.score,
            isMatch = decision.isMatch,
            isNearMatch = decision.isNearMatch,
            faceDetected = true,
            message = message
        )
    }

    suspend fun headYaw(bitmap: Bitmap, rotationDegrees: Int = 0): Float? {
        // Only a null face is checked here, so a yaw is returned whenever the detector supplies a
        // face object.
        val face = detector.detect(bitmap, rotationDegrees).face ?: return null
        return face.headEulerAngleY
    }

    /**
     * Bundles the results of one detection so a caller can check eyes, yaw and template without
     * running detection again.
     */
    data class ProbeResult(
        val faceDetected: Boolean,
        val faceCount: Int,
        val eyesOpen: Boolean,
        val yaw: Float?,
        val template: String?,
        val message: String?
    )

    /**
     * Deteksi + ekstrak template & kondisi mata & yaw dalam SATU kali deteksi.
     */
    suspend fun buildProbe(
        bitmap: Bitmap,
        rotationDegrees: Int = 0,
        eyeOpenThreshold: Double = 0.4
    ): ProbeResult {
        val detection = detector.detect(bitmap, rotationDegrees)
        val face = detection.face
        if (!detection.faceDetected || face == null) {
            // The face count is passed on even on failure. A successful probe does not reject
            // multiple faces.
            return ProbeResult(false, detection.faceCount, false, null, null, detection.error ?: "Wajah tidak terdeteksi.")
        }
        val le = face.leftEyeOpenProbability ?: 0.5f
        val re = face.rightEyeOpenProbability ?: 0.5f
        val eyesOpen = le >= eyeOpenThreshold && re >= eyeOpenThreshold
        /**
         * The template may be null even when a face was found. The result then has faceDetected
         * true and a null template.
         */
        val tpl = FaceTemplateExtractor.extract(bitmap, face)
        return ProbeResult(true, detection.faceCount, eyesOpen, face.headEulerAngleY, tpl, null)
    }

    suspend fun captureSignature(bitmap: Bitmap, rotationDegrees: Int = 0): String? {
        val detectionResult = detector.detect(bitmap, rotationDegrees)
        // The signature format here is the one verifyFace and verifyFaceMultiSample compare
        // against. It is not the template format.
        val face = detectionResult.face ?: return null
        return FaceFeatureExtractor.extractSignature(face)
    }

    /** Ekstrak template wajah dari bitmap. */
    suspend fun captureTemplate(bitmap: Bitmap, rotationDegrees: Int = 0): String? {
        val face = detector.detect(bitmap, rotationDegrees).face ?: return null
        return FaceTemplateExtractor.extract(bitmap, face)
    }

    /**
     * Skips detection and uses a face the caller already has, which must come from this same
     * bitmap.
     */
    fun captureTemplateWithFace(bitmap: Bitmap, face: FaceResult): String? {
        return FaceTemplateExtractor.extract(bitmap, face)
    }

    /** Verifikasi via template; agregasi rata-rata top-ceil(N/2). */
    suspend fun verifyTemplateMultiSample(
        bitmap: Bitmap,
        storedTemplates: List<String>,
        threshold: Int = TPL_MATCH,
        rotationDegrees: Int = 0
    ): FaceMatchResult {
        val detection = detector.detect(bitmap, rotationDegrees)
        val face = detection.face
        if (!detection.faceDetected || face == null) {
            return FaceMatchResult(faceDetected = false, message = detection.error ?: "Wajah tidak terdeteksi.")
        }
        val query = FaceTemplateExtractor.extract(bitmap, face)
            ?: return FaceMatchResult(faceDetected = true, message = "Template wajah gagal dibentuk. Posisikan wajah lebih jelas & dekat.")

        // Negative scores are dropped as unusable stored samples. If none remain, including an
        // empty list, the stored data is reported as invalid.
        val scores = storedTemplates.map { FaceTemplateMatcher.matchScore(query, it) }.filter { it >= 0.0 }
        if (scores.isEmpty()) {
            return FaceMatchResult(faceDetected = true, message = "Data wajah tersimpan tidak valid. Rekam ulang wajah.")
        }
        // "top-k": rata-rata ceil(N/2) skor tertinggi; dengan tepat 1 sampel, k=1.
        val k = if (scores.size == 1) 1 else ceil(scores.size / 2.0).toInt()
        // For example, with scores [55, 45, 38, 30, 20] and a threshold of 40: passCount is 2 and
        // k is 3, so there is no match. The average of the top three is 46, and because the
        // maximum of 55 is at least TPL_NEAR, the result is a near match.
        val passCount = scores.count { it >= threshold }
        // The average only feeds the displayed percent. The match itself depends on passCount, so
        // a high average alone never yields a match.
        val topScores = scores.sortedDescending().take(k)
        val avg = topScores.sum() / k
        // Cocok bila minimal k sampel tersimpan lolos ambang.
        val isMatch = passCount >= k
        // The near-match test uses the single best score, not the average.
        val isNear = !isMatch && (scores.maxOrNull() ?: 0.0) >= TPL_NEAR

        val message = when {
            isMatch -> "Wajah cocok (" + avg.toInt() + "%)"
            isNear -> "Wajah hanya agak mirip (" + avg.toInt() + "%) — belum identik. Butuh minimal " + threshold + "%."
            else -> "Wajah tidak cocok (" + avg.toInt() + "%). Dibutuhkan minimal " + threshold + "%."
        }
        // The positional arguments follow FaceMatchResult's order here: score, isMatch,
        // isNearMatch, faceDetected and message.
        return FaceMatchResult(avg, isMatch, isNear, true, message)
    }

    companion object {
        /**
         * Each stored template's score is compared against this bar separately. TPL_NEAR applies
         * only to the single best score.
         */
        const val TPL_MATCH = 40   // skor minimum per sampel tersimpan
        const val TPL_NEAR = 28
    }

    /**
     * After this call the shared detector is closed, and every detect-based method here still uses
     * it.
     */
    fun reset() {
        detector.close()
    }
}
