/*
 * Holds optional branding values that stay null when absent, plus logo sources derived from them.
 */
package com.norremex.app.ui.theme

data class AppTheme(
    val brandName: String? = null,
    val displayName: String? = null,
    val tagline: String? = null,
    val primaryColor: String? = null,
    val primaryDarkColor: String? = null,
    val accentColor: String? = null,
    val bgColor: String? = null,
    val surfaceColor: String? = null,
    val textColor: String? = null,
    val mutedColor: String? = null,
    val logoUrl: String? = null,
    val logoBase64: String? = null,
    val logoWhiteUrl: String? = null,
    val logoWhiteBase64: String? = null,
    val headerImageUrl: String? = null,
    val splashImageUrl: String? = null,
    val loginImageUrl: String? = null
) {
    /**
     * Uses the Base64 logo and falls back to the URL only when it is null. If both are null, the
     * result is null.
     */
    val logoSource: String? get() = logoBase64 ?: logoUrl
    /**
     * The same rule applies to the white logo.
     */
    val logoWhiteSource: String? get() = logoWhiteBase64 ?: logoWhiteUrl
}
