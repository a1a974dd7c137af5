/*
 * Keeps two opname screen composables as object fields, so callers reuse one instance of each: a
 * blank slot filler and a muted usage hint.
 */
package com.norremex.app.screens.ops

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.norremex.app.ui.theme.KartiniColors

// Shared, capture-free composable lambdas used by OpnameScreen.
internal object ComposableSingletonsOpnameScreen {
    // Intentionally empty content slot.
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * The text only describes the stock calculation, and nothing here computes it. Following its
     * wording, 10 system + 5 in − 3 out − 1 damaged gives 11.
     */
    internal val howToFillHint: @Composable () -> Unit = {
        Text(
            text = "Cara isi: masukkan jumlah barang MASUK / KELUAR / RUSAK. Stok fisik dihitung otomatis (Stok Sistem + Masuk − Keluar − Rusak) dan langsung diterapkan ke stok master saat disimpan.",
            fontSize = 12.sp,
            color = KartiniColors.onSurfaceMuted,
        )
    }
}
