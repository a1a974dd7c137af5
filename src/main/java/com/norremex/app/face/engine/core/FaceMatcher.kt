package com.norremex.app.face.engine.core

import com.norremex.app.face.engine.core.FaceFeatureExtractor.CONSERVATIVE_MARGIN_PERCENT
import com.norremex.app.face.engine.core.FaceFeatureExtractor.LOOSE_DIFF
import com.norremex.app.face.engine.core.FaceFeatureExtractor.MIN_COMMON_FEATURES
import com.norremex.app.face.engine.core.FaceFeatureExtractor.OUTLIER_DIFF_THRESHOLD
import com.norremex.app.face.engine.core.FaceFeatureExtractor.REJECT_DIFF
import com.norremex.app.face.engine.core.FaceFeatureExtractor.TIGHT_DIFF
import com.norremex.app.face.engine.model.FaceMatchDecision
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pencocokan wajah berbasis fitur diskret (selisih per fitur dipetakan ke skor 0-100).
 *
 * Signature v4 punya dua kelompok fitur: fitur berawalan `shape_` (skor intrinsik) dan
 * fitur lainnya (skor geometrik). Skor gabungan = 0.6 × intrinsik + 0.4 × geometrik bila
 * keduanya tersedia; bila tidak, dipakai skor seluruh fitur bersama.
 */
object FaceMatcher {

    /** Hasil perbandingan satu signature dengan satu sampel. */
    data class PairScore(
        val unified: Double,    // 0-100, skor gabungan
        val intrinsic: Double,  // 0-100, skor fitur shape_ (atau skor penuh bila tidak cukup fitur)
        val geometric: Double,  // 0-100, skor fitur non-shape (atau skor penuh bila tidak cukup fitur)
        val matched: Boolean,   // putusan per sampel
    )

    const val MATCH_GEOMETRIC = 87.0   // skor geometrik minimum saat kedua kelompok fitur tersedia
    const val MATCH_UNIFIED = 90.0     // batas bawah ambang efektif skor gabungan
    const val MATCH_INTRINSIC = 88.0   // skor intrinsik minimum
    const val INTRINSIC_MIN_COMMON = 30

    /**
     * Skor 0-100 atas seluruh fitur bersama. 0 bila signature tidak terbaca atau fitur
     * bersama kurang dari 14.
     */
    fun similarityScore(sigA: String, sigB: String): Double = try {
        val fa = decodeFeatures(sigA)
        val fb = decodeFeatures(sigB)
        if (fa.isEmpty() || fb.isEmpty()) 0.0
        else {
            val common = fa.keys.filter { it in fb }
            if (common.size < MIN_COMMON_FEATURES) 0.0 // fitur bersama terlalu sedikit
            else scoreForKeys(common, fa, fb)
        }
    } catch (e: Exception) { 0.0 }

    private const val SHAPE_PREFIX = "shape_"

    /**
     * Skor pasangan:
     *  - Intrinsik : fitur shape_ (dipakai bila ada ≥ 30 fitur bersama).
     *  - Geometrik : fitur non-shape (dipakai bila ada ≥ 14 fitur bersama).
     *  - Unified   : 0.6 intrinsik + 0.4 geometrik, atau intrinsik saja, atau skor penuh.
     * matched: unified ≥ ambang efektif DAN intrinsik ≥ [MATCH_INTRINSIC] DAN geometrik ≥ [MATCH_GEOMETRIC]
     * (syarat yang kelompoknya tidak tersedia dilewati).
     */
    fun pairScore(sigA: String, sigB: String, baseThreshold: Int): PairScore = try {
        // ambang efektif (base+5), minimal MATCH_UNIFIED
        val gate = effectiveThreshold(baseThreshold).coerceAtLeast(MATCH_UNIFIED.toInt())
        val fa = decodeFeatures(sigA)
        val fb = decodeFeatures(sigB)
        val common = fa.keys.filter { it in fb }
        if (fa.isEmpty() || fb.isEmpty() || common.size < MIN_COMMON_FEATURES) PairScore(0.0, 0.0, 0.0, false)
        else {
            val shapeKeys = common.filter { it.startsWith(SHAPE_PREFIX) }
            val rest = common.filter { !it.startsWith(SHAPE_PREFIX) }
            val intrScore = if (shapeKeys.size >= INTRINSIC_MIN_COMMON) scoreForKeys(shapeKeys, fa, fb) else -1.0
            val geoScore = if (rest.size >= MIN_COMMON_FEATURES) scoreForKeys(rest, fa, fb) else -1.0
            val fullScore = scoreForKeys(common, fa, fb)
            // When only the geometric group is usable, unified uses the full score over all common
            // keys, not the geometric score.
            val uni = when {
                intrScore >= 0 && geoScore >= 0 -> 0.6 * intrScore + 0.4 * geoScore
                intrScore >= 0 -> intrScore
                else -> fullScore
            }
            val matched = when {
                intrScore >= 0 && geoScore >= 0 -> uni >= gate && intrScore >= MATCH_INTRINSIC &&
                    geoScore >= MATCH_GEOMETRIC
                intrScore >= 0 -> uni >= gate && intrScore >= MATCH_INTRINSIC
                else -> fullScore >= gate
            }
            // The returned intrinsic and geometric values fall back to the full score for display
            // only. The matched verdict above was decided before this substitution.
            PairScore(uni, if (intrScore < 0) fullScore else intrScore, if (geoScore < 0) fullScore else geoScore, matched)
        }
    } catch (e: Exception) { PairScore(0.0, 0.0, 0.0, false) }

    fun isMatchDecision(sigA: String, sigB: String, baseThreshold: Int): Boolean =
        pairScore(sigA, sigB, baseThreshold).matched

    /**
     * Ambang efektif: ambang dasar + 5, dibatasi 0-99.
     */
    fun effectiveThreshold(baseThreshold: Int): Int =
        (baseThreshold + CONSERVATIVE_MARGIN_PERCENT).coerceIn(0, 99)

    /** Skor unified signature terhadap tiap sampel. */
    fun scoresAgainstSamples(signature: String, samples: List<String>, baseThreshold: Int = 85): List<Double> =
        samples.map { pairScore(signature, it, baseThreshold).unified }

    /** Skor similarity tertinggi signature terhadap semua sampel (0 bila tidak ada sampel). */
    fun bestScoreAgainstSamples(signature: String, samples: List<String>): Double =
        samples.maxOfOrNull { similarityScore(signature, it) } ?: 0.0

    /**
     * Putusan atas beberapa sampel: cocok bila paling sedikit k sampel lolos, dengan
     * k = 1 untuk satu sampel, selain itu ⌈n/2⌉. Skor = rata-rata k skor unified tertinggi.
     * Marginal bila kurang dari k sampel lolos tetapi ≥ k skor unified mencapai ambang efektif.
     */
    fun robustMatch(signature: String, samples: List<String>, thresholdPercent: Int): FaceMatchDecision {
        if (samples.isEmpty()) return FaceMatchDecision(false, 0.0)
        // This is the same threshold pairScore uses. A base of 85 gives 90, and a base of 95 gives
        // 99 because of the 0-99 clamp.
        val effThr = effectiveThreshold(thresholdPercent).coerceAtLeast(MATCH_UNIFIED.toInt())
        val pairScores = samples.map { pairScore(signature, it, thresholdPercent) }
        val perSample = pairScores.map { it.unified }
        // For example, 3 samples give k = 2, 4 give 2, and 5 give 3.
        val k = if (samples.size == 1) 1
                else kotlin.math.ceil(samples.size / 2.0).toInt()
        val okCount = pairScores.count { it.matched }       // jumlah sampel yang lolos
        val nearCount = perSample.count { it >= effThr }    // jumlah skor unified di atas ambang
        // The average covers the k highest unified scores even if those samples failed their
        // per-group minimums. Here k is at least 1 because samples is non-empty.
        val topKAvg = perSample.sortedDescending().take(k).sum() / k
        // Marginal means enough unified scores reach the threshold but intrinsic or geometric
        // minimums blocked too many samples.
        val marginal = okCount < k && nearCount >= k
        val matched = okCount >= k
        return FaceMatchDecision(
            matched,
            topKAvg,
            marginal,
            effThr,
        )
    }

    // ── Codec ──
    // Signature v3/v4 : JSON {"v":3|4,"f":{"nama_fitur":angka,...}}.
    // Signature legacy: JSON array atau objek dengan "v":2; tidak didekode menjadi fitur.

    /** Fitur dari signature v3/v4; map kosong untuk versi lain atau data rusak. */
    fun decodeFeatures(sig: String): Map<String, Int> = try {
        val o = JSONObject(sig)
        val v = o.optInt("v", -1)
        if (v != 3 && v != 4) emptyMap()
        else {
            val f = o.optJSONObject("f") ?: return emptyMap()
            val map = LinkedHashMap<String, Int>()
            // Fractional values are truncated toward zero, so 7.9 becomes 7 and -7.9 becomes -7.
            for (k in f.keys()) map[k] = f.getDouble(k).toInt()
            map
        }
    } catch (e: Exception) { emptyMap() }

    /** True untuk signature legacy (array JSON mentah atau objek v2). */
    fun isLegacySignature(sig: String): Boolean = try {
        val s = sig.trim()
        if (s.startsWith("[")) true else JSONObject(s).optInt("v", -1) == 2
    } catch (e: Exception) { false }

    /** True khusus signature v4. */
    fun isShapeAware(sig: String): Boolean = try {
        JSONObject(sig.trim()).optInt("v", -1) == 4
    } catch (e: Exception) { false }

    /** Jumlah fitur shape_* (0 bila tidak ada atau data rusak). */
    fun shapeFeatureCount(sig: String): Int =
        decodeFeatures(sig).keys.count { it.startsWith(SHAPE_PREFIX) }

    fun splitSamples(stored: String?): List<String> {
        if (stored.isNullOrEmpty()) return emptyList()
        val s = stored.trim()
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) { listOf(s) } // signature tunggal
    }

    /**
     * The output is always a JSON array, even for one sample, so splitSamples returns the same
     * list.
     */
    fun joinSamples(samples: List<String>): String {
        val arr = JSONArray()
        samples.forEach { arr.put(it) }
        return arr.toString()
    }

    /** Skor 0-100 dari kumpulan key tertentu; -1 bila kumpulan key kosong. */
    private fun scoreForKeys(keys: List<String>, fa: Map<String, Int>, fb: Map<String, Int>): Double {
        // Callers only pass key lists with at least 14 entries, so -1 acts as a sentinel.
        if (keys.isEmpty()) return -1.0
        var sum = 0.0; var big = 0; val diffs = ArrayList<Int>(keys.size)
        for (k in keys) {
            // The non-null assertions hold because every key comes from the common keys of both
            // maps. A diff of 23 or 24 already scores 0 but is not yet counted as big.
            val d = Math.abs(fa[k]!! - fb[k]!!); sum += featureScore(d); if (d > OUTLIER_DIFF_THRESHOLD) big++; diffs.add(d)
        }
        val n = keys.size
        val mean = sum / n
        val baseScore = mean * 100.0
        val bigRatio = big.toDouble() / n
        // batasi skor bila banyak fitur berselisih besar
        val capped = when {
            // Only the first matching band applies. For example, 3 big diffs among 20 keys gives a
            // ratio of 0.15, which caps the score at 75.
            bigRatio > 0.20 -> minOf(baseScore, 55.0)
            bigRatio > 0.10 -> minOf(baseScore, 75.0)
            bigRatio > 0.05 -> minOf(baseScore, 83.0)
            else -> baseScore
        }
        diffs.sort()
        val med = if (n % 2 == 1) diffs[n / 2].toDouble()
                  else (diffs[n / 2 - 1] + diffs[n / 2]) / 2.0
        val meanAbs = diffs.sum().toDouble() / n
        var result = capped
        // Caps on the mean and the median absolute diff apply on top of the ratio cap. A mean diff
        // of 12 caps at 100 - 3 × 4 = 88, and a median of 8 caps at 92 - 2 × 5 = 82.
        if (meanAbs > 9.0) { result = minOf(result, (100.0 - (meanAbs - 9.0) * 4.0).coerceIn(0.0, 100.0)) }
        if (med > 6.0) { result = minOf(result, (92.0 - (med - 6.0) * 5.0).coerceIn(0.0, 92.0)) }
        return result.coerceIn(0.0, 100.0)
    }

    /**
     * Skor satu fitur dari selisihnya: ≤5 → 1.0, 6-11 turun linear ke 0.5,
     * 12-22 turun linear ke 0, selebihnya 0.
     */
    fun featureScore(diff: Int): Double = when {
        diff <= TIGHT_DIFF -> 1.0                                      // plateau
        // For example, a diff of 8 gives 1.0 - 3 × 0.5 / 6 = 0.75.
        diff <= LOOSE_DIFF -> 1.0 - (diff - TIGHT_DIFF) * 0.5 / 6.0    // 6-11: 1.0 → 0.5
        // For example, a diff of 16 gives 0.5 - 5 × 0.5 / 11 ≈ 0.27.
        diff <= REJECT_DIFF -> 0.5 - (diff - LOOSE_DIFF) * 0.5 / 11.0  // 12-22: 0.5 → 0
        else -> 0.0
    }
}
