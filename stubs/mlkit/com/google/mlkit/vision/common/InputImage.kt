// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit is not served here):
// only fromBitmap, which the app calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(
    internal val bitmap: Bitmap,
    internal val rotationDegrees: Int,
) {
    companion object {
        /** As in ML Kit, only 0, 90, 180 and 270 are accepted. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees in listOf(0, 90, 180, 270)) {
                "Invalid rotation. Only 0, 90, 180, 270 are supported currently."
            }
            return InputImage(bitmap, rotationDegrees)
        }
    }
}
