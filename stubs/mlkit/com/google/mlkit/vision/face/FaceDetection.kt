// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetection (ML Kit is not served here).
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
