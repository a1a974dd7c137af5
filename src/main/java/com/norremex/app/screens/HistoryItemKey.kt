/*
 * Returns the wrapped key function's result for the item at a position.
 */
package com.norremex.app.screens

internal class HistoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
): (Int) -> Any {
    override fun invoke(position: Int): Any {
        return key(items[position])
    }
}
