package com.norremex.app.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Background and foreground pair; private, so visible only inside this file.
 */
private data class ToneColors(val bg: Color, val fg: Color)
