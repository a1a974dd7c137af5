package com.norremex.app.face

import android.content.Context
import android.util.Base64
import com.norremex.app.api.ApiClient
import com.norremex.app.face.engine.core.EnrollmentManager
import com.norremex.app.face.engine.core.FaceMatcher
import com.norremex.app.face.engine.core.FaceMatchingService
import com.norremex.app.face.engine.util.FaceTemplateExtractor
import com.norremex.app.face.engine.util.FaceTemplateMatcher
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Enrollment wajah facecam: simpan ke server + fallback lokal.
 * Verifikasi = server dulu, bila gagal pencocokan on-device memakai sampel lokal.
 */
class FaceRepository(private val api: ApiClient, context: Context) {

    /** Status enrollment untuk layar pendaftaran/riwayat. */
    data class EnrollmentState(
        val enrolled: Boolean,
        val outdated: Boolean,
        val source: String,
    )

    private val local = EnrollmentManager(
        context.applicationContext.getSharedPreferences("face_store", Context.MODE_PRIVATE)
    )

    /** Kunci penyimpanan lokal; "default" bila kode karyawan kosong. */
    private fun userId(): String = api.employeeCode().ifBlank { "default" }

    /** Status dari server; bila server gagal, dari sampel lokal (non-template = usang). */
    suspend fun enrollmentState(): EnrollmentState {
        return try {
            val server = api.getFaceEnrollment()
            EnrollmentState(
                enrolled = server.enrolled && !server.outdated,
                outdated = server.outdated,
                source = "SERVER",
            )
        } catch (_: Exception) {
            val samples = local.getSamples(userId())
            val empty = samples.isEmpty()
            val hasTemplate = samples.any { FaceTemplateExtractor.isTemplate(it) }
            EnrollmentState(
                enrolled = !empty && hasTemplate,
                outdated = !empty && !hasTemplate,
                source = "LOKAL",
            )
        }
    }

    suspend fun isEnrolled(): Boolean = enrollmentState().enrolled

    /** Daftarkan template baru ke server; fallback lokal bila server mati. */
    suspend fun enrollTemplates(templates: List<String>, basePhotoBase64: String?): EnrollDecision {
        if (templates.isEmpty()) return EnrollDecision(false, "LOKAL", "Tidak ada sample untuk disimpan.")
        local.saveSamples(userId(), templates)
        return try {
            api.submitFaceEnrollment(templates, basePhotoBase64)
            EnrollDecision(true, "SERVER", "Wajah tersimpan di server.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            EnrollDecision(true, "LOKAL", "Tersimpan di perangkat (server belum tersedia): ${e.message}")
        }
    }

    /** Verifikasi template: server dulu, fallback pencocokan template lokal. */
    suspend fun verifyTemplate(probe: String, threshold: Int = FaceMatchingService.TPL_MATCH): VerifyDecision {
        try {
            val result = api.verifyFace(probe, threshold)
            return VerifyDecision(result.match, result.score, result.nearMatch,
                result.effectiveThreshold, result.message, "SERVER")
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Server mati → pencocokan on-device memakai template lokal.
        }
        val templates = local.getSamples(userId()).filter { FaceTemplateExtractor.isTemplate(it) }
        if (templates.isEmpty()) {
            return VerifyDecision(false, 0, false, threshold,
                "Belum ada data wajah. Lakukan enrollment dulu.", "LOKAL")
        }
        // Skor negatif berarti template tidak bisa dibandingkan.
        val scores = templates.map { FaceTemplateMatcher.matchScore(probe, it) }.filter { it >= 0.0 }
        if (scores.isEmpty()) {
            return VerifyDecision(false, 0, false, threshold, "Data wajah tidak valid. Rekam ulang.", "LOKAL")
        }
        // Minimal separuh sampel (dibulatkan ke atas) harus lolos ambang.
        val needed = if (scores.size == 1) 1 else Math.ceil(scores.size / 2.0).toInt()
        val passCount = scores.count { it >= threshold }
        val sorted = scores.sortedDescending()
        val avg = sorted.take(needed).sum() / needed
        val match = passCount >= needed
        val nearMatch = !match && sorted.first() >= FaceMatchingService.TPL_NEAR
        val msg = when {
            match -> "Cocok (${avg.toInt()}%) [lokal]"
            nearMatch -> "Hampir cocok (${avg.toInt()}%) [lokal]"
            else -> "Tidak cocok (${avg.toInt()}%) [lokal]"
        }
        return VerifyDecision(match, avg.toInt(), nearMatch, threshold, msg, "LOKAL")
    }

    /** Daftarkan sampel baru ke server; fallback lokal bila server mati. */
    suspend fun enroll(samples: List<String>, basePhotoBase64: String?): EnrollDecision {
        if (samples.isEmpty()) return EnrollDecision(false, "LOKAL", "Tidak ada sample untuk disimpan.")
        local.saveSamples(userId(), samples)
        return try {
            api.submitFaceEnrollment(samples, basePhotoBase64)
            EnrollDecision(true, "SERVER", "Wajah tersimpan di server.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            EnrollDecision(true, "LOKAL", "Tersimpan di perangkat (server belum tersedia): ${e.message}")
        }
    }

    /** Verifikasi seperti [enroll]: server dulu, fallback lokal bila server mati. */
    suspend fun verify(probe: String, threshold: Int = FaceRepository.MATCH_THRESHOLD): VerifyDecision {
        try {
            val result = api.verifyFace(probe, threshold)
            return VerifyDecision(result.match, result.score, result.nearMatch,
                result.effectiveThreshold, result.message, "SERVER")
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Server mati → pencocokan on-device memakai sampel lokal.
        }
        val samples = local.getSamples(userId())
        if (samples.isEmpty()) {
            return VerifyDecision(false, 0, false, FaceMatcher.effectiveThreshold(threshold),
                "Belum ada data wajah. Lakukan enrollment dulu.", "LOKAL")
        }
        val decision = FaceMatcher.robustMatch(probe, samples, threshold)
        val pct = Math.round(decision.score).toInt()
        val msg = when {
            decision.isMatch -> "Cocok ($pct%) [lokal]"
            decision.isNearMatch -> "Hampir cocok ($pct%) [lokal]"
            else -> "Tidak cocok ($pct%) [lokal]"
        }
        return VerifyDecision(decision.isMatch, pct, decision.isNearMatch,
            decision.effectiveThreshold, msg, "LOKAL")
    }

    /** Hapus enrollment di server dan cache lokal. */
    suspend fun clear() {
        // lanjut hapus lokal walau server gagal
        runCatching { api.deleteFaceEnrollment() }
        local.clear(userId())
    }

    /** Data wajah lokal masih format foto lama. */
    fun hasLegacyLocalSample(): Boolean = local.hasLegacySample(userId())

    /** Sampel template lokal perangkat ini. */
    fun localTemplates(): List<String> =
        local.getSamples(userId()).filter { FaceTemplateExtractor.isTemplate(it) }

    /**
     * Foto sampel enrollment (Base64). Sumber:
     *  1) server → disimpan ke cache lokal,
     *  2) cache Base64 lokal,
     *  3) file foto lokal.
     */
    suspend fun storedSamplePhoto(): String? {
        val fromServer = runCatching { api.getFacePhoto() }.getOrNull()?.takeIf { it.isNotBlank() }
        if (fromServer != null) {
            runCatching { local.saveBasePhotoBase64(userId(), fromServer) }
            return fromServer
        }
        local.getBasePhotoBase64(userId())?.takeIf { it.isNotBlank() }?.let { return it }
        val path = local.getBasePhoto(userId())
        if (!path.isNullOrBlank()) {
            return runCatching {
                val file = File(path)
                if (file.exists()) Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) else null
            }.getOrNull()
        }
        return null
    }

    /** Simpan path file foto sampel ke cache lokal. */
    fun cacheBasePhoto(path: String) {
        local.saveBasePhoto(userId(), path)
    }

    companion object {
        const val ENROLL_SAMPLES_NEEDED = 3
        const val MATCH_THRESHOLD = 85
    }
}
