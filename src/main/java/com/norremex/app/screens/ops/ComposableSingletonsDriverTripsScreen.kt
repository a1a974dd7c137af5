/*
 * Stores a single composable lambda in an object field, so every use shares one instance.
 */
package com.norremex.app.screens.ops

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared, capture-free composable lambdas used by DriverTripsScreen.
internal object ComposableSingletonsDriverTripsScreen {
    /**
     * No color is set, so the text takes the surrounding content color. The RowScope receiver
     * limits it to row content slots.
     */
    internal val removeRowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Hapus", fontSize = 12.sp)
    }
}
