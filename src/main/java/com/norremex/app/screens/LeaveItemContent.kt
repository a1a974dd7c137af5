/*
 * Composable callable that draws the LeaveItem at a given index of its list as a LeaveCard.
 */
package com.norremex.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norremex.app.api.LeaveItem

internal class LeaveItemContent(private val items: List<LeaveItem>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        LeaveCard(items[index])
    }
}
