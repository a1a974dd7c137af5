/*
 * Turns branding JSON into an AppTheme and supplies the color math for the palette. parseHexColor
 * normalises a hex string to eight digits before converting it, and darken and lighten scale
 * channels toward black or white for the derived shades.
 */
package com.norremex.app.ui.theme

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * Scales each channel toward zero and keeps alpha; with amount 0.25, a red of 0.8 becomes 0.8 ×
 * 0.75 = 0.6.
 */
internal fun darken(c: Color, amount: Float): Color = Color(
    red = c.red * (1f - amount),
    green = c.green * (1f - amount),
    blue = c.blue * (1f - amount),
    alpha = c.alpha,
)

/**
 * Moves each channel that fraction of the way to 1; with amount 0.86, a channel of 0.2 becomes 0.2
 * + 0.8 × 0.86 = 0.888.
 */
internal fun lighten(c: Color, amount: Float): Color = Color(
    red = c.red + (1f - c.red) * amount,
    green = c.green + (1f - c.green) * amount,
    blue = c.blue + (1f - c.blue) * amount,
    alpha = c.alpha,
)

fun parseHexColor(v: String?, fallback: Color): Color {
    if (v.isNullOrBlank()) return fallback
    var s = v.trim().removePrefix("#")
    // The steps run in order, so "#123" becomes "112233" and then "FF112233" with full alpha. Any
    // other length returns the fallback.
    if (s.length == 3) s = s.map { "$it$it" }.joinToString("")
    if (s.length == 6) s = "FF$s"
    if (s.length == 8) {
        return try {
            // Eight digits are read as AARRGGBB. A non-hex character makes toLong throw, and the
            // fallback is returned.
            Color(s.toLong(16))
        } catch (_: Exception) {
            fallback
        }
    }
    return fallback
}

/** Baca logoBase64/logoUrl/displayName dsb. dari JSON branding. */
fun parseAppTheme(o: JSONObject?): AppTheme {
    if (o == null) return AppTheme()
    // Each key becomes null when it is absent, blank or JSON null. The isNull check is needed
    // because optString turns a JSON null into the text "null", which is not blank.
    return AppTheme(
        brandName = o.optString("brandName", "").takeIf { it.isNotBlank() && !o.isNull("brandName") },
        displayName = o.optString("displayName", "").takeIf { it.isNotBlank() && !o.isNull("displayName") },
        tagline = o.optString("tagline", "").takeIf { it.isNotBlank() && !o.isNull("tagline") },
        primaryColor = o.optString("primaryColor", "").takeIf { it.isNotBlank() && !o.isNull("primaryColor") },
        primaryDarkColor = o.optString("primaryDarkColor", "").takeIf { it.isNotBlank() && !o.isNull("primaryDarkColor") },
        accentColor = o.optString("accentColor", "").takeIf { it.isNotBlank() && !o.isNull("accentColor") },
        bgColor = o.optString("bgColor", "").takeIf { it.isNotBlank() && !o.isNull("bgColor") },
        surfaceColor = o.optString("surfaceColor", "").takeIf { it.isNotBlank() && !o.isNull("surfaceColor") },
        textColor = o.optString("textColor", "").takeIf { it.isNotBlank() && !o.isNull("textColor") },
        mutedColor = o.optString("mutedColor", "").takeIf { it.isNotBlank() && !o.isNull("mutedColor") },
        logoUrl = o.optString("logoUrl", "").takeIf { it.isNotBlank() && !o.isNull("logoUrl") },
        logoBase64 = o.optString("logoBase64", "").takeIf { it.isNotBlank() && !o.isNull("logoBase64") },
        logoWhiteUrl = o.optString("logoWhiteUrl", "").takeIf { it.isNotBlank() && !o.isNull("logoWhiteUrl") },
        logoWhiteBase64 = o.optString("logoWhiteBase64", "").takeIf { it.isNotBlank() && !o.isNull("logoWhiteBase64") },
        headerImageUrl = o.optString("headerImageUrl", "").takeIf { it.isNotBlank() && !o.isNull("headerImageUrl") },
        splashImageUrl = o.optString("splashImageUrl", "").takeIf { it.isNotBlank() && !o.isNull("splashImageUrl") },
        loginImageUrl = o.optString("loginImageUrl", "").takeIf { it.isNotBlank() && !o.isNull("loginImageUrl") },
    )
}
