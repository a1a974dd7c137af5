/*
 * Exposes the app's colours as named properties. Most are getters that read BrandingPalette on
 * every access, so callers get whatever that palette holds at that moment. Several names are
 * aliases for the same palette entry. White and the warn, bad and info status pairs are fixed
 * values, created once.
 */
package com.norremex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Skema warna aplikasi — sumber tunggal di BrandingPalette.
 */
object KartiniColors {

    // ---- Palette tema runtime ----
    val brandGreen get() = BrandingPalette.primary
    val brandGreenDeep get() = BrandingPalette.primaryDark
    val brandGreenDark get() = BrandingPalette.primaryDarkest
    val brandGreenSoft get() = BrandingPalette.primarySoft
    val brandOrange get() = BrandingPalette.accent
    val brandOrangeDeep get() = BrandingPalette.accentDeep
    val brandOrangeSoft get() = BrandingPalette.accentSoft

    // Latar & permukaan
    val creamBg get() = BrandingPalette.bg
    val creamSurface get() = BrandingPalette.surface
    val creamDeep get() = BrandingPalette.bgDeep

    // Alias
    val darkGreen get() = brandGreen
    val darkGreenDeep get() = brandGreenDeep
    val olive get() = brandGreenDeep
    val oliveLight get() = brandGreenSoft
    val white = Color(0xFFFFFFFF)

    // Teks / garis
    val onSurface get() = BrandingPalette.onSurface
    val onSurfaceMuted get() = BrandingPalette.onSurfaceMuted
    val outline get() = BrandingPalette.outline
    val dividerLight get() = BrandingPalette.divider

    // Status
    val statusOkBg get() = brandGreenSoft
    val statusOkFg get() = brandGreenDeep

    // Status warn/bad/info tetap statis.
    val statusWarnBg = Color(0xFFFDE6D7)
    val statusWarnFg = Color(0xFFB14A00)
    val statusBadBg = Color(0xFFFBE0DD)
    val statusBadFg = Color(0xFFB0322E)
    val statusInfoBg = Color(0xFFE9EFE9)
    val statusInfoFg = Color(0xFF24503A)

    // Aksen dekoratif (mengikuti brandOrange)
    val garnishRed get() = brandOrange
}
