/*
 * Maps the app colours into a Material 3 light colour scheme and applies it through MaterialTheme.
 * NorreMexTheme is the public entry point; the scheme builder is private to this file.
 */
package com.norremex.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Rebuilt on each composition of NorreMexTheme, reading the palette getters every time. Roles not
 * passed here keep lightColorScheme's defaults. Surface is plain white, while the cream tone goes
 * to surfaceVariant.
 */
@Composable
private fun kartiniColorScheme(): ColorScheme = lightColorScheme(
    primary = KartiniColors.brandGreen,
    onPrimary = KartiniColors.white,
    primaryContainer = KartiniColors.brandGreenSoft,
    onPrimaryContainer = KartiniColors.brandGreenDeep,

    secondary = KartiniColors.brandOrange,
    onSecondary = KartiniColors.white,
    secondaryContainer = KartiniColors.brandOrangeSoft,
    onSecondaryContainer = KartiniColors.brandOrangeDeep,
    tertiary = KartiniColors.olive,

    background = KartiniColors.creamBg,
    onBackground = KartiniColors.onSurface,

    surface = KartiniColors.white,
    onSurface = KartiniColors.onSurface,
    surfaceVariant = KartiniColors.creamSurface,
    onSurfaceVariant = KartiniColors.onSurfaceMuted,

    error = KartiniColors.statusBadFg,
    onError = KartiniColors.white,

    outline = KartiniColors.outline,
)

@Composable
fun NorreMexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = kartiniColorScheme(),
        content = content
    )
}
