/*
 * Holds one face check result: match flags, score, threshold, sample count and message.
 */
package com.norremex.app.api

data class FaceVerifyResult(
    val match: Boolean,
    val score: Int,
    val nearMatch: Boolean,
    val effectiveThreshold: Int,
    val sampleCount: Int,
    val message: String?
)
