package com.norremex.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; as a data class, equality compares accent and icon.
 */
private data class NoticeStyle(
    val accent: Color,
    val icon: ImageVector,
)
