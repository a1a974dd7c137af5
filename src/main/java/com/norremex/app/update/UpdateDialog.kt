package com.norremex.app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.norremex.app.ui.theme.KartiniColors

// Isi tombol "Lewati".
private val skipButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Lewati",
        fontWeight = FontWeight.SemiBold,
        color = KartiniColors.onSurfaceMuted,
        textAlign = TextAlign.Center,
    )
}
