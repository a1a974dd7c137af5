package com.norremex.app.face.engine.util

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Cocokkan template wajah (buatan [FaceTemplateExtractor]) dengan cosine
 * similarity dua vektor intensitas.
 */
object FaceTemplateMatcher {
    /** Ambang skor cocok. */
    const val TPL_MATCH = 72.0

    /** Ambang skor hampir cocok. */
    const val TPL_NEAR = 62.0

    fun isTemplate(sig: String?): Boolean =
        FaceTemplateExtractor.isTemplate(sig)

    /**
     * Skor 0..100 (100 = identik). -1 jika tidak bisa dibandingkan.
     *
     * Skor cosine dikurangi penalti sebanding dengan rasio piksel yang
     * selisih intensitasnya besar.
     */
    fun matchScore(sigA: String, sigB: String): Double {
        // Returns -1 when either side fails to decode, when sizes differ, or when a template is
        // all zeros.
        val a = decode(sigA) ?: return -1.0
        val b = decode(sigB) ?: return -1.0
        if (a.size != b.size) return -1.0
        val n = a.size
        var dot = 0.0
        var normA = 0.0
        var normB = 0.0
        var largeDiff = 0

        for (i in 0 until n) {
            val av = a[i].toDouble()
            val bv = b[i].toDouble()
            dot += av * bv
            normA += av * av
            normB += bv * bv
            if (abs(av - bv) > LARGE_DIFF) largeDiff++
        }
        if (normA <= 0.0 || normB <= 0.0) return -1.0

        // All values are 0..255, so cosine falls in 0..1.
        val cosine = dot / (sqrt(normA) * sqrt(normB))
        val base = cosine * 100.0
        // For example, 10% of cells differing by more than 46 gives a penalty of 14, so cosine
        // 0.90 scores 76, still above TPL_MATCH.
        val penalty = (largeDiff.toDouble() / a.size) * LARGE_PENALTY
        return max(0.0, min(100.0, base - penalty))
    }

    private fun decode(sig: String?): IntArray? {
        if (sig.isNullOrBlank()) return null
        return try {
            val o = JSONObject(sig)
            if (o.optInt("v", -1) != FaceTemplateExtractor.VERSION) return null
            val arr = o.optJSONArray("t") ?: return null
            if (arr.length() != FaceTemplateExtractor.LENGTH) return null
            // Non-numeric entries read as 0, and values are clamped to 0..255.
            IntArray(arr.length()) { arr.optInt(it, 0).coerceIn(0, 255) }
        } catch (_: Exception) {
            null
        }
    }

    /** Selisih intensitas per piksel di atas nilai ini dihitung untuk penalti. */
    private const val LARGE_DIFF = 46

    /** Rasio piksel berselisih besar dikali LARGE_PENALTY = besar penalti. */
    private const val LARGE_PENALTY = 140.0
}
