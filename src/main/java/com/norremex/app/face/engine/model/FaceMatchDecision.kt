/*
 * Carries a face comparison's verdict, score, near-match flag and threshold applied.
 */
package com.norremex.app.face.engine.model

data class FaceMatchDecision(
    val isMatch: Boolean,
    val score: Double,
    val isNearMatch: Boolean = false,
    val effectiveThreshold: Int = 0
)
