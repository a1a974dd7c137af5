// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceContour (ML Kit is not served here).
package com.google.mlkit.vision.face

import android.graphics.PointF

class FaceContour internal constructor(val points: List<PointF>) {
    companion object {
        const val FACE = 1
        const val LEFT_EYEBROW_TOP = 2
        const val RIGHT_EYEBROW_TOP = 4
        const val LEFT_EYE = 6
        const val RIGHT_EYE = 7
        const val UPPER_LIP_TOP = 8
        const val LOWER_LIP_BOTTOM = 11
        const val NOSE_BRIDGE = 12
        const val NOSE_BOTTOM = 13
    }
}
