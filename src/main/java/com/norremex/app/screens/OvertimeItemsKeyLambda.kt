/*
 * Turns a per-item key function into an index-based key lookup over the given list.
 */
package com.norremex.app.screens

import com.norremex.app.api.OvertimeItem

class OvertimeItemsKeyLambda(
    private val key: (OvertimeItem) -> Any,
    private val items: List<OvertimeItem>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
