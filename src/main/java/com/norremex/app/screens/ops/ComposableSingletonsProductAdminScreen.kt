package com.norremex.app.screens.ops

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.norremex.app.ui.theme.KartiniColors

// Shared, capture-free composable lambdas used by ProductAdminScreen.
internal object ComposableSingletonsProductAdminScreen {
    /**
     * This label and the 13sp one at 182 both use statusBadFg. Only their font size differs.
     */
    internal val `lambda$-460718200`: @Composable RowScope.() -> Unit = {
        Text(text = "Hapus", color = KartiniColors.statusBadFg, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1596662646`: @Composable RowScope.() -> Unit = {
        Text(text = "Batal")
    }

    /**
     * This is the bold title text. It takes no RowScope, so it can fill any plain composable slot.
     */
    internal val `lambda$-1883459185`: @Composable () -> Unit = {
        Text(text = "Hapus barang?", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$696846957`: @Composable RowScope.() -> Unit = {
        Text(text = "Hapus", fontSize = 13.sp, color = KartiniColors.statusBadFg, fontWeight = FontWeight.Bold)
    }
}
