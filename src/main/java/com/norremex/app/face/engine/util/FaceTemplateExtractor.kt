package com.norremex.app.face.engine.util

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import com.norremex.app.face.engine.model.FaceLandmarkType
import com.norremex.app.face.engine.model.FaceResult
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Ekstrak template wajah.
 *
 * Crop wajah ter-align -> grid intensitas abu (GRID×GRID, [LENGTH] nilai) ->
 * normalisasi iluminasi -> template JSON.
 */
object FaceTemplateExtractor {
    /** Versi format template (key "v"). */
    const val VERSION = 5

    /** Resolusi grid; total nilai = GRID*GRID. */
    const val GRID = 32

    const val LENGTH = GRID * GRID
    private const val TARGET_STD = 48.0

    /**
     * True only for JSON whose "v" equals VERSION and whose "t" has exactly LENGTH entries.
     * Element values are not checked, and malformed JSON gives false.
     */
    fun isTemplate(sig: String?): Boolean {
        if (sig.isNullOrBlank()) return false
        return try {
            val o = JSONObject(sig)
            o.optInt("v", -1) == VERSION &&
                o.optJSONArray("t")?.length() == LENGTH
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Bangun template JSON dari [bitmap] + [face]; null jika crop wajah tidak layak.
     */
    fun extract(bitmap: Bitmap, face: FaceResult): String? {
        var rotatedBmp = bitmap
        var box = face.boundingBox
        if (box.width() <= 0 || box.height() <= 0) return null

        // Luruskan mata agar crop kepala-tegak: gambar diputar sekitar pusatnya.
        val le = face.landmarks[FaceLandmarkType.LEFT_EYE]
        val re = face.landmarks[FaceLandmarkType.RIGHT_EYE]
        if (le != null && re != null) {
            val angleDeg = Math.toDegrees(
                atan2(
                    (re.y - le.y).toDouble(),
                    (re.x - le.x).toDouble()
                )
            ).toFloat()
            // Rotating by minus the eye-line angle makes the eyes level. Tilts of 1 degree or less
            // are left alone.
            if (abs(angleDeg) > 1.0f) {
                val m = Matrix().apply {
                    postRotate(-angleDeg, bitmap.width / 2f, bitmap.height / 2f)
                }
                // If createBitmap throws, the original bitmap and box are kept.
                rotatedBmp = try {
                    Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.width, bitmap.height, m, true
                    )
                } catch (_: Exception) { bitmap }
                if (rotatedBmp !== bitmap) {
                    // kotak berukuran sama di sekitar pusat kotak semula
                    val c = floatArrayOf(box.exactCenterX(), box.exactCenterY())
                    val bounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                    m.mapPoints(c)
                    m.mapRect(bounds)
                    val cx = c[0] - bounds.left
                    val cy = c[1] - bounds.top
                    val hw = box.width() / 2f
                    val hh = box.height() / 2f
                    // Same size as the old box, centred where its centre lands in the rotated
                    // bitmap, whose bounds createBitmap moves to 0,0. The toInt truncation can
                    // shift an edge by one pixel.
                    box = Rect(
                        (cx - hw).toInt(), (cy - hh).toInt(),
                        (cx + hw).toInt(), (cy + hh).toInt()
                    )
                }
            }
        }

        // The padding is 12% on each side. A 200x250 box gets 24 px horizontally and 30 px
        // vertically, clamped to the bitmap edges.
        val pad = box.width() * 0.12f
        val vpad = box.height() * 0.12f
        val cl = (box.left - pad).toInt().coerceAtLeast(0)
        val ct = (box.top - vpad).toInt().coerceAtLeast(0)
        val cr = (box.right + pad).toInt().coerceAtMost(rotatedBmp.width)
        val cb = (box.bottom + vpad).toInt().coerceAtMost(rotatedBmp.height)
        val cw = cr - cl
        val ch = cb - ct
        // This also rejects boxes lying wholly outside the bitmap, where cw or ch becomes zero or
        // negative.
        if (cw <= 2 || ch <= 2) return null

        val faceCrop = try {
            Bitmap.createBitmap(rotatedBmp, cl, ct, cw, ch)
        } catch (_: Exception) {
            return null
        }

        // Rasterisasi luminansi ke grid GRID×GRID (sampling titik)
        val grid = FloatArray(LENGTH)
        val fw = faceCrop.width
        val fh = faceCrop.height
        val pixels = IntArray(fw * fh)
        faceCrop.getPixels(pixels, 0, fw, 0, 0, fw, fh)
        for (gy in 0 until GRID) {
            for (gx in 0 until GRID) {
                // Each cell is sampled at its centre. With fw = 100, gx = 0 reads x = 1 (0.5 / 32
                // * 100 = 1.56).
                val sx = ((gx + 0.5f) / GRID * fw).toInt().coerceIn(0, fw - 1)
                val sy = ((gy + 0.5f) / GRID * fh).toInt().coerceIn(0, fh - 1)
                val pix = pixels[sy * fw + sx]
                val r = (pix shr 16) and 0xFF
                val g = (pix shr 8) and 0xFF
                val b = pix and 0xFF
                // Uses the BT.601 luma weights. The alpha channel is ignored.
                grid[gy * GRID + gx] = 0.299f * r + 0.587f * g + 0.114f * b
            }
        }
        // bersihkan salinan jika faceCrop adalah objek baru (bukan return bitmap)
        if (faceCrop !== bitmap && faceCrop !== rotatedBmp) faceCrop.recycle()
        // Only a bitmap created here is recycled. The caller's bitmap never is.
        if (rotatedBmp !== bitmap) rotatedBmp.recycle()

        // Normalisasi iluminasi: standar-baku dikoreksi ke TARGET_STD
        val t = normalizeIllumination(grid)

        val arr = JSONArray()
        for (v in t) arr.put(v)
        // Output shape is {"v":VERSION,"t":[LENGTH ints in 0..255]}.
        return JSONObject().put("v", VERSION).put("t", arr).toString()
    }

    /** Skala grid ke std TARGET_STD → invarian terhadap kontras cahaya. */
    private fun normalizeIllumination(grid: FloatArray): IntArray {
        val n = grid.size
        var sum = 0.0
        for (v in grid) sum += v
        val mean = sum / n
        var variance = 0.0
        for (v in grid) {
            val d = v - mean
            variance += d * d
        }
        // The floor prevents division by zero. A uniform crop maps every cell to 128.
        val std = sqrt(variance / n).coerceAtLeast(1e-3)
        val out = IntArray(n)
        for (i in 0 until n) {
            // The mean maps to 128 and one std to 48. Mean + std gives 176, and values beyond
            // about 2.67 std clip at 0 or 255.
            val rv = 128.0 + (grid[i] - mean) / std * TARGET_STD
            out[i] = rv.roundToInt().coerceIn(0, 255)
        }
        return out
    }
}
