package com.norremex.app.face

/**
 * Result of a single verification attempt: the matcher outcome
 * (match / score / nearMatch), the threshold that was applied, an optional
 * message and the source of the decision.
 */
data class VerifyDecision(
    val match: Boolean,
    val score: Int,
    val nearMatch: Boolean,
    val effectiveThreshold: Int,
    val message: String?,
    val source: String
)
