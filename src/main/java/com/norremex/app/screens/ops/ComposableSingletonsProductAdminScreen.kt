/*
 * Holds the product admin screen's delete-confirmation texts as shared object fields: a title, a
 * cancel label and two bold delete labels in the status-bad color.
 */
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
     * This label and [deleteLabel] both use statusBadFg. Only their font size differs.
     */
    internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Hapus", color = KartiniColors.statusBadFg, fontWeight = FontWeight.Bold)
    }

    /**
     * No color or size is set, so it follows the surrounding text style and content color.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Batal")
    }

    /**
     * Its plain () -> Unit type fits a slot without a RowScope receiver, unlike the three labels.
     */
    internal val deleteProductTitle: @Composable () -> Unit = {
        Text(text = "Hapus barang?", fontWeight = FontWeight.Bold)
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Hapus", fontSize = 13.sp, color = KartiniColors.statusBadFg, fontWeight = FontWeight.Bold)
    }
}
