/*
 * Renders one lazy-list row by looking up the item at the given index and passing it to
 * OvertimeCard.
 */
package com.norremex.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norremex.app.api.OvertimeItem

class OvertimeItemContent(
    private val items: List<OvertimeItem>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        OvertimeCard(items[index])
    }
}
