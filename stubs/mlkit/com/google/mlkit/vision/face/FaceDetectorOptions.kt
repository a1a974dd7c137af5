// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetectorOptions (ML Kit is not served
// here): the builder setters and constants the app uses.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(
    internal val landmarkMode: Int,
    internal val contourMode: Int,
    internal val classificationMode: Int,
    internal val performanceMode: Int,
    internal val minFaceSize: Float,
) {
    class Builder {
        // ML Kit's defaults: every mode off (1), fast, faces of at least 10% of the image width.
        private var landmarkMode = 1
        private var contourMode = 1
        private var classificationMode = 1
        private var performanceMode = 1
        private var minFaceSize = 0.1f

        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setContourMode(mode: Int) = apply { contourMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }

        fun build() = FaceDetectorOptions(landmarkMode, contourMode, classificationMode, performanceMode, minFaceSize)
    }

    companion object {
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}
