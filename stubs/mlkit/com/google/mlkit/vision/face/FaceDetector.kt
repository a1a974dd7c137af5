// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetector (ML Kit is not served here).
// A plain detector over the frame's own pixels, not a trained model: the largest connected
// skin-coloured region that holds two dark blobs (the eyes) in its upper part is the face. Its
// bounding box, the eyes and the mouth (the largest dark blob below the eyes) come from the
// pixels; the other landmarks and the contours are placed in proportion inside the box; the
// eye-open probabilities come from the eye blobs' height/width, the head angles from the eyes'
// tilt and their offset from the box's centre. A blank or uniform frame holds no face.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    private var closed = false

    /** Detects on the calling thread; the task delivers its listeners as ML Kit's does. */
    fun process(image: InputImage): Task<List<Face>> {
        if (closed) return Tasks.forException(IllegalStateException("This detector is already closed!"))
        return try {
            Tasks.forResult(detect(upright(image)))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    override fun close() {
        closed = true
    }

    private fun upright(image: InputImage): Bitmap {
        val src = image.bitmap
        if (image.rotationDegrees == 0) return src
        val m = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
    }

    /** Cells of one connected region of a coarse grid over the frame. */
    private class Blob(val cells: IntArray, gw: Int) {
        val minX = cells.minOf { it % gw }
        val maxX = cells.maxOf { it % gw }
        val minY = cells.minOf { it / gw }
        val maxY = cells.maxOf { it / gw }
        val cx = cells.sumOf { it % gw }.toFloat() / cells.size
        val cy = cells.sumOf { it / gw }.toFloat() / cells.size
        val size get() = cells.size
    }

    private fun detect(bmp: Bitmap): List<Face> {
        val w = bmp.width
        val h = bmp.height
        // Each grid cell samples one pixel; the longer side has at most GRID_MAX cells.
        val step = max(1, max(w, h) / GRID_MAX)
        val gw = w / step
        val gh = h / step
        if (gw < 8 || gh < 8) return emptyList()
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val skin = BooleanArray(gw * gh)
        val dark = BooleanArray(gw * gh)
        for (gy in 0 until gh) for (gx in 0 until gw) {
            val p = px[(gy * step + step / 2) * w + gx * step + step / 2]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            val i = gy * gw + gx
            // A common RGB skin rule.
            skin[i] = r > 95 && g > 40 && b > 20 && max(r, max(g, b)) - min(r, min(g, b)) > 15 &&
                abs(r - g) > 15 && r > g && r > b
            dark[i] = !skin[i] && 0.299 * r + 0.587 * g + 0.114 * b < 100
        }

        val region = components(skin, gw) { true }.maxByOrNull { it.size } ?: return emptyList()
        val rw = region.maxX - region.minX + 1
        val rh = region.maxY - region.minY + 1
        if (rw < options.minFaceSize * gw) return emptyList()
        // Dark blobs inside the region's box that do not reach its edge (the background in the
        // box's corners does).
        val blobs = components(dark, gw) { i ->
            val x = i % gw
            val y = i / gw
            x >= region.minX && x <= region.maxX && y >= region.minY && y <= region.maxY
        }.filter {
            it.minX > region.minX && it.maxX < region.maxX && it.minY > region.minY && it.maxY < region.maxY
        }
        val eyes = blobs.filter { it.cy >= region.minY + 0.15f * rh && it.cy <= region.minY + 0.6f * rh }
            .sortedByDescending { it.size }.take(2).sortedBy { it.cx }
        if (eyes.size < 2 || eyes[1].cx - eyes[0].cx < 0.15f * rw) return emptyList()
        val eyeBottom = max(eyes[0].cy, eyes[1].cy)
        val mouth = blobs.filter { it.cy > eyeBottom + 0.15f * rh }.maxByOrNull { it.size }

        fun x(c: Float) = c * step + step / 2f
        fun y(c: Float) = c * step + step / 2f
        val box = Rect(region.minX * step, region.minY * step, (region.maxX + 1) * step, (region.maxY + 1) * step)
        val bw = box.width().toFloat()
        val bh = box.height().toFloat()
        val le = PointF(x(eyes[0].cx), y(eyes[0].cy))
        val re = PointF(x(eyes[1].cx), y(eyes[1].cy))
        val eyeMid = PointF((le.x + re.x) / 2f, (le.y + re.y) / 2f)
        val mouthC = mouth?.let { PointF(x(it.cx), y(it.cy)) } ?: PointF(eyeMid.x, box.top + 0.78f * bh)
        val mouthHalfW = mouth?.let { (it.maxX - it.minX + 1) * step / 2f } ?: (0.15f * bw)
        val mouthHalfH = mouth?.let { (it.maxY - it.minY + 1) * step / 2f } ?: (0.03f * bh)
        val nose = PointF(eyeMid.x, eyeMid.y + 0.6f * (mouthC.y - eyeMid.y))

        val landmarks = mutableMapOf<Int, FaceLandmark>()
        if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
            val cheekY = (nose.y + mouthC.y) / 2f
            listOf(
                FaceLandmark.LEFT_EYE to le,
                FaceLandmark.RIGHT_EYE to re,
                FaceLandmark.NOSE_BASE to nose,
                FaceLandmark.MOUTH_LEFT to PointF(mouthC.x - mouthHalfW, mouthC.y),
                FaceLandmark.MOUTH_RIGHT to PointF(mouthC.x + mouthHalfW, mouthC.y),
                FaceLandmark.MOUTH_BOTTOM to PointF(mouthC.x, mouthC.y + mouthHalfH),
                FaceLandmark.LEFT_CHEEK to PointF(le.x, cheekY),
                FaceLandmark.RIGHT_CHEEK to PointF(re.x, cheekY),
                FaceLandmark.LEFT_EAR to PointF(box.left + 0.03f * bw, eyeMid.y + 0.1f * bh),
                FaceLandmark.RIGHT_EAR to PointF(box.right - 0.03f * bw, eyeMid.y + 0.1f * bh),
            ).forEach { (type, p) -> landmarks[type] = FaceLandmark(p) }
        }

        val contours = mutableMapOf<Int, FaceContour>()
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) {
            fun put(type: Int, pts: List<PointF>) { contours[type] = FaceContour(pts) }
            put(FaceContour.FACE, outline(region, gw, step))
            val eyeL = eyes[0]
            val eyeR = eyes[1]
            put(FaceContour.LEFT_EYE, ellipse(le, (eyeL.maxX - eyeL.minX + 1) * step / 2f, (eyeL.maxY - eyeL.minY + 1) * step / 2f, 0.0, 2 * PI, 16))
            put(FaceContour.RIGHT_EYE, ellipse(re, (eyeR.maxX - eyeR.minX + 1) * step / 2f, (eyeR.maxY - eyeR.minY + 1) * step / 2f, 0.0, 2 * PI, 16))
            put(FaceContour.LEFT_EYEBROW_TOP, brow(eyeL, step))
            put(FaceContour.RIGHT_EYEBROW_TOP, brow(eyeR, step))
            put(FaceContour.NOSE_BRIDGE, listOf(PointF(eyeMid.x, eyeMid.y), PointF(nose.x, nose.y - 0.05f * bh)))
            put(FaceContour.NOSE_BOTTOM, listOf(PointF(nose.x - 0.08f * bw, nose.y - 0.01f * bh), nose, PointF(nose.x + 0.08f * bw, nose.y - 0.01f * bh)))
            // Image y grows downwards: angles from PI to 2*PI run along the mouth's upper edge.
            put(FaceContour.UPPER_LIP_TOP, ellipse(mouthC, mouthHalfW, mouthHalfH, PI, 2 * PI, 11))
            put(FaceContour.LOWER_LIP_BOTTOM, ellipse(mouthC, mouthHalfW, mouthHalfH, 0.0, PI, 9))
        }

        val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        val face = Face(
            boundingBox = box,
            landmarks = landmarks,
            contours = contours,
            leftEyeOpenProbability = if (classify) eyeOpen(eyes[0]) else null,
            rightEyeOpenProbability = if (classify) eyeOpen(eyes[1]) else null,
            // Eyes at 40% of the box's height face straight on; lower or higher tilts the head.
            headEulerAngleX = ((eyeMid.y - box.top) / bh - 0.4f) * 100f,
            // Eyes off the box's centre turn the head sideways.
            headEulerAngleY = (eyeMid.x - box.exactCenterX()) / (bw / 2f) * 60f,
            headEulerAngleZ = Math.toDegrees(atan2((re.y - le.y).toDouble(), (re.x - le.x).toDouble())).toFloat(),
        )
        return listOf(face)
    }

    /** An open eye is a round blob, a closed one a flat line. */
    private fun eyeOpen(eye: Blob): Float {
        val ratio = (eye.maxY - eye.minY + 1).toFloat() / (eye.maxX - eye.minX + 1)
        return ((ratio - 0.15f) / 0.3f).coerceIn(0.02f, 0.98f)
    }

    private fun brow(eye: Blob, step: Int): List<PointF> {
        val left = eye.minX * step.toFloat()
        val right = (eye.maxX + 1) * step.toFloat()
        val eh = (eye.maxY - eye.minY + 1) * step.toFloat()
        val top = eye.minY * step - 0.8f * eh
        return (0 until 5).map { k ->
            val t = k / 4f
            PointF(left + (right - left) * t, top - sin(PI * t).toFloat() * 0.2f * eh)
        }
    }

    private fun ellipse(c: PointF, rx: Float, ry: Float, from: Double, to: Double, n: Int): List<PointF> {
        val closedLoop = to - from >= 2 * PI
        return (0 until n).map { k ->
            val a = from + (to - from) * k / (if (closedLoop) n else n - 1)
            PointF(c.x + rx * cos(a).toFloat(), c.y + ry * sin(a).toFloat())
        }
    }

    /** 36 points of the region's outer edge, clockwise from the top, found along rays from its centre. */
    private fun outline(region: Blob, gw: Int, step: Int): List<PointF> {
        val member = HashSet<Int>(region.cells.size * 2).apply { region.cells.forEach { add(it) } }
        val span = (region.maxX - region.minX + region.maxY - region.minY).toFloat()
        return (0 until 36).map { k ->
            val a = -PI / 2 + k * PI / 18
            val dx = cos(a).toFloat()
            val dy = sin(a).toFloat()
            var r = span
            var hit = PointF(region.cx, region.cy)
            while (r > 0f) {
                val cx = (region.cx + dx * r).toInt()
                val cy = (region.cy + dy * r).toInt()
                if (cx in region.minX..region.maxX && cy in region.minY..region.maxY && (cy * gw + cx) in member) {
                    hit = PointF(region.cx + dx * r, region.cy + dy * r)
                    break
                }
                r -= 0.5f
            }
            PointF(hit.x * step + step / 2f, hit.y * step + step / 2f)
        }
    }

    /** 4-connected regions of [mask] among the cells that [allowed] admits. */
    private fun components(mask: BooleanArray, gw: Int, allowed: (Int) -> Boolean): List<Blob> {
        val gh = mask.size / gw
        val seen = BooleanArray(mask.size)
        val queue = IntArray(mask.size)
        val out = ArrayList<Blob>()
        for (start in mask.indices) {
            if (!mask[start] || seen[start] || !allowed(start)) continue
            var head = 0
            var tail = 0
            queue[tail++] = start
            seen[start] = true
            while (head < tail) {
                val i = queue[head++]
                val x = i % gw
                val y = i / gw
                for (n in intArrayOf(if (x > 0) i - 1 else -1, if (x < gw - 1) i + 1 else -1, if (y > 0) i - gw else -1, if (y < gh - 1) i + gw else -1)) {
                    if (n >= 0 && mask[n] && !seen[n] && allowed(n)) {
                        seen[n] = true
                        queue[tail++] = n
                    }
                }
            }
            out.add(Blob(queue.copyOfRange(0, tail), gw))
        }
        return out
    }

    private companion object {
        const val GRID_MAX = 200
    }
}
