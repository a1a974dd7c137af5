/*
 * Carries an enrollment outcome: a success flag, a source string and optional message text.
 */
package com.norremex.app.face

data class EnrollDecision(val ok: Boolean, val source: String, val message: String? = null)
