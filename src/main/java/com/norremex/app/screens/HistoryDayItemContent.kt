/*
 * Renders the lazy-list item at an index as a HistoryDayCard, marked as today when its dateKey
 * equals todayIso.
 */
package com.norremex.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HistoryDayItemContent(
    private val items: List<DayRow>,
    private val todayIso: String
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val day: DayRow = items[index]
        HistoryDayCard(day, day.dateKey == todayIso)
    }
}
