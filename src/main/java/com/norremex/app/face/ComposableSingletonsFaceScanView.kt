package com.norremex.app.face

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas of the FaceScanView screen, held as singletons so recompositions don't
 * allocate new lambdas.
 */
object ComposableSingletonsFaceScanView {

    internal val allowCameraLabel: @Composable RowScope.() -> Unit = { Text("Izinkan Kamera") }

    internal val permissionCancelLabel: @Composable RowScope.() -> Unit = { Text("Batal", color = Color.White) }

    /**
     * Unlike the others this takes no RowScope, so it fits plain content slots rather than
     * row-scoped ones.
     */
    internal val savedSampleBadge: @Composable () -> Unit = {
        Text(
            "Sample tersimpan",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White,
            fontSize = 9.5.sp
        )
    }

    internal val reRecordFaceLabel: @Composable RowScope.() -> Unit = {
        Text("Rekam ulang wajah", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
    }

    /**
     * Same text and colour as [permissionCancelLabel], kept as a value of its own.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Batal", color = Color.White) }
}
