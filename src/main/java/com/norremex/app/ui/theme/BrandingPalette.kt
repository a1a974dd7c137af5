/*
 * Holds the app's branding as observable Compose state and keeps the raw branding JSON in shared
 * preferences. applyTheme copies an AppTheme onto the palette, taking base colors from the theme
 * and deriving the darker and softer shades from them, while reset restores the built-in defaults.
 * loadFromPrefs parses the JSON that saveRaw stored and passes it through parseAppTheme and
 * applyTheme, so a saved theme can be applied again later. Both persistence calls swallow failures
 * and leave the palette unchanged.
 */
package com.norremex.app.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

object BrandingPalette {
    /**
     * Each property is backed by mutableStateOf, so composables that read it recompose when
     * applyTheme or reset assigns a new value.
     */
    var primary by mutableStateOf(Color(0xFF232935))
    var primaryDark by mutableStateOf(Color(0xFF161B24))
    var primaryDarkest by mutableStateOf(Color(0xFF11151D))
    var primarySoft by mutableStateOf(Color(0xFFE9EDF3))
    var accent by mutableStateOf(Color(0xFF486380))
    var accentDeep by mutableStateOf(Color(0xFF354D68))
    var accentSoft by mutableStateOf(Color(0xFFE8EFF7))
    var bg by mutableStateOf(Color(0xFFF3F5F8))
    var surface by mutableStateOf(Color(0xFFFFFFFF))
    var bgDeep by mutableStateOf(Color(0xFFE5EAF1))
    var onSurface by mutableStateOf(Color(0xFF1A1A1A))
    var onSurfaceMuted by mutableStateOf(Color(0xFF6C6C6C))
    var outline by mutableStateOf(Color(0xFFDCE2EA))
    var divider by mutableStateOf(Color(0xFFEEF1F5))

    var brandName by mutableStateOf("Mitra Sentosa Group")
    var displayName by mutableStateOf("Mitra Sentosa Group")
    var tagline by mutableStateOf("Absensi Karyawan")
    var logoSrc by mutableStateOf<String?>(null)
    var logoWhiteSrc by mutableStateOf<String?>(null)
    var headerSrc by mutableStateOf<String?>(null)
    var splashSrc by mutableStateOf<String?>(null)
    var loginSrc by mutableStateOf<String?>(null)
    /**
     * Only applyTheme sets this to true and only reset sets it to false; outside code can read it
     * but not assign it.
     */
    var hasCustomDesign by mutableStateOf(false)
        private set

    fun applyTheme(t: AppTheme) {
        // A missing or unparsable theme color keeps the current value, so a sparse theme applied
        // over an earlier one keeps the earlier colors.
        primary = parseHexColor(t.primaryColor, primary)
        primaryDark = parseHexColor(t.primaryDarkColor, primaryDark)
        // Derived shades are always recomputed from the new bases; primaryDarkest follows
        // primaryDark, while bgDeep, outline and divider are all darkened from bg.
        primaryDarkest = darken(primaryDark, 0.45f)
        primarySoft = lighten(primary, 0.86f)
        accent = parseHexColor(t.accentColor, accent)
        accentDeep = darken(accent, 0.25f)
        accentSoft = lighten(accent, 0.86f)
        bg = parseHexColor(t.bgColor, bg)
        surface = parseHexColor(t.surfaceColor, surface)
        bgDeep = darken(bg, 0.06f)
        onSurface = parseHexColor(t.textColor, onSurface)
        onSurfaceMuted = parseHexColor(t.mutedColor, onSurfaceMuted)
        outline = darken(bg, 0.12f)
        divider = darken(bg, 0.07f)
        // Names change only when the theme gives non-blank text, unlike the image sources below.
        t.brandName?.takeIf { it.isNotBlank() }?.let { brandName = it }
        t.displayName?.takeIf { it.isNotBlank() }?.let { displayName = it }
        t.tagline?.takeIf { it.isNotBlank() }?.let { tagline = it }
        // Image sources are overwritten even with null, so a theme without an image clears an
        // earlier one.
        logoSrc = t.logoSource
        logoWhiteSrc = t.logoWhiteSource
        headerSrc = t.headerImageUrl
        splashSrc = t.splashImageUrl
        loginSrc = t.loginImageUrl
        hasCustomDesign = true
    }

    /**
     * Repeats the property initializers' literals, so a changed default must be changed in both
     * places.
     */
    fun reset() {
        primary = Color(0xFF232935)
        primaryDark = Color(0xFF161B24)
        primaryDarkest = Color(0xFF11151D)
        primarySoft = Color(0xFFE9EDF3)
        accent = Color(0xFF486380)
        accentDeep = Color(0xFF354D68)
        accentSoft = Color(0xFFE8EFF7)
        bg = Color(0xFFF3F5F8)
        surface = Color(0xFFFFFFFF)
        bgDeep = Color(0xFFE5EAF1)
        onSurface = Color(0xFF1A1A1A)
        onSurfaceMuted = Color(0xFF6C6C6C)
        outline = Color(0xFFDCE2EA)
        divider = Color(0xFFEEF1F5)
        brandName = "Mitra Sentosa Group"
        displayName = "Mitra Sentosa Group"
        tagline = "Absensi Karyawan"
        logoSrc = null; logoWhiteSrc = null
        headerSrc = null; splashSrc = null; loginSrc = null
        hasCustomDesign = false
    }

    // ----- persistence -----
    private const val PREFS = "branding_prefs"
    private const val KEY_RAW = "theme_json"

    fun saveRaw(ctx: Context, raw: JSONObject?) {
        runCatching {
            // A null raw value is stored as an empty string, which loadFromPrefs treats as nothing
            // saved.
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_RAW, raw?.toString() ?: "")
                .apply()
        }
    }

    fun loadFromPrefs(ctx: Context) {
        val json = runCatching {
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_RAW, null)
        }.getOrNull()
        // With nothing saved the palette is left as it is, not reset.
        if (json.isNullOrBlank()) return
        // Malformed JSON makes the JSONObject constructor throw; runCatching drops the error and
        // the current palette stays.
        runCatching { applyTheme(parseAppTheme(JSONObject(json))) }
    }
}
