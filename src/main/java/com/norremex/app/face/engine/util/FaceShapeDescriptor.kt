package com.norremex.app.face.engine.util

import android.graphics.PointF
import com.norremex.app.face.engine.model.FaceContourType
import com.norremex.app.face.engine.model.FaceResult
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Deskriptor bentuk silhouette wajah.
 *
 * 36 bin radial profile dari face contour dinormalisasi dengan jarak radial
 * rata-rata (skala-invarian), dikali 100 lalu dijepit ke 0..255.
 */
object FaceShapeDescriptor {

    /** Jumlah bin radial. */
    const val BINS = 36

    /** Target jumlah titik kontur yang disampel. */
    private const val MAX_POINTS = 96

    /**
     * Profil radial dari satu wajah. Keys: "${keyPrefix}0".."${keyPrefix}35".
     * Kosong jika kontur wajah tidak ada, kurang dari 6 titik, atau rata-rata radial nol.
     */
    fun radialProfile(face: FaceResult, keyPrefix: String = "shape_"): Map<String, Int> {
        val contour = face.contours[FaceContourType.FACE] ?: return emptyMap()
        if (contour.size < 6) return emptyMap()

        // Step is the floor of size / MAX_POINTS, with a minimum of 1, so the sample count can
        // exceed MAX_POINTS. For example, 200 points give step 2 and 100 samples.
        val step = (contour.size / MAX_POINTS).coerceAtLeast(1)
        val pts = mutableListOf<PointF>()
        var si = 0
        while (si < contour.size) { pts.add(contour[si]); si += step }
        if (pts.size < 6) return emptyMap()

        var cx = 0f; var cy = 0f
        for (p in pts) { cx += p.x; cy += p.y }
        cx /= pts.size
        cy /= pts.size

        val bins = DoubleArray(BINS)
        for (p in pts) {
            val dx = (p.x - cx).toDouble()
            val dy = (p.y - cy).toDouble()
            val r = sqrt(dx * dx + dy * dy)
            var theta = atan2(dy, dx)
            if (theta < 0) theta += 2 * Math.PI
            // Each of the 36 bins covers 10 degrees, so theta = PI lands in bin 18. The clamp
            // covers theta rounding up to exactly 2*PI.
            val idx = ((theta / (2 * Math.PI)) * BINS).toInt().coerceIn(0, BINS - 1)
            // Each bin keeps the farthest point in its sector. A bin left at 0 is treated as empty
            // by fillGaps.
            if (r > bins[idx]) bins[idx] = r
        }

        val filled = fillGaps(bins)
        val avg = filled.average()
        // The average is 0 only when every sampled point sits on the centroid.
        if (avg <= 0.0) return emptyMap()

        val out = LinkedHashMap<String, Int>(BINS)
        for (i in 0 until BINS) {
            // r / avg (1 = rata-rata); dikali 100.
            out[keyPrefix + i] = GeoUtils.bounded(filled[i] / avg * 100.0)
        }
        return out
    }

    /**
     * Isi bin radial yang kosong (sektor tanpa titik kontur) dari rata-rata
     * tetangga terisi terdekat (melingkar).
     */
    private fun fillGaps(bins: DoubleArray): DoubleArray {
        val n = bins.size
        val out = bins.copyOf()
        for (i in 0 until n) {
            // A point exactly on the centroid (r = 0) also leaves its bin counted as empty.
            if (out[i] > 0.0) continue

            var pv = -1
            for (k in 1..n) {
                // Neighbours are read from the input bins, not from out, so values already filled
                // in never spread further.
                val v = bins[((i - k) + n) % n]
                if (v > 0.0) { pv = ((i - k) + n) % n; break }
            }
            var nv = -1
            for (k in 1..n) {
                val v = bins[(i + k) % n]
                if (v > 0.0) { nv = (i + k) % n; break }
            }

            out[i] = when {
                pv >= 0 && nv >= 0 -> (bins[pv] + bins[nv]) / 2.0
                pv >= 0 -> bins[pv]
                nv >= 0 -> bins[nv]
                else -> 0.0
            }
        }
        return out
    }
}
