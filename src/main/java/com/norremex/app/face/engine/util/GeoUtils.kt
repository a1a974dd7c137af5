/*
 * Point helpers that work in Double on PointF pixel coordinates: distance, midpoint, the x or y
 * extent and the smallest y of a list, and a rounding clamp to 0..255 used for shape_N slots;
 * every method is stateless and independent.
 */
package com.norremex.app.face.engine.util

import android.graphics.PointF
import kotlin.math.sqrt

/**
 * Fungsi kecil berbasis titik untuk fitur geometris.
 * Titik adalah [PointF] dalam koordinat piksel.
 */
object GeoUtils {

    /**
     * A null point on either side gives 0.0, not an error.
     */
    fun dist(a: PointF?, b: PointF?): Double {
        if (a == null || b == null) return 0.0
        val dx = (a.x - b.x).toDouble()
        val dy = (a.y - b.y).toDouble()
        return sqrt(dx * dx + dy * dy)
    }

    fun midpoint(a: PointF, b: PointF): PointF = PointF((a.x + b.x) / 2f, (a.y + b.y) / 2f)

    /**
     * Returns max x minus min x, e.g. x values 10, 40, 25 give 30; an empty list gives negative
     * infinity.
     */
    fun width(pts: List<PointF>): Double {
        var mn = Double.POSITIVE_INFINITY
        var mx = Double.NEGATIVE_INFINITY
        for (p in pts) {
            if (p.x < mn) mn = p.x.toDouble()
            if (p.x > mx) mx = p.x.toDouble()
        }
        return mx - mn
    }

    fun height(pts: List<PointF>): Double {
        var mn = Double.POSITIVE_INFINITY
        var mx = Double.NEGATIVE_INFINITY
        for (p in pts) {
            if (p.y < mn) mn = p.y.toDouble()
            if (p.y > mx) mx = p.y.toDouble()
        }
        return mx - mn
    }

    /**
     * An empty list gives positive infinity.
     */
    fun top(pts: List<PointF>): Double {
        var mn = Double.POSITIVE_INFINITY
        for (p in pts) if (p.y < mn) mn = p.y.toDouble()
        return mn
    }

    /** Jepit ke 0..255 untuk intensitas/slot shape_N. */
    fun bounded(value: Double): Int = Math.round(value).toInt().coerceIn(0, 255)
}
