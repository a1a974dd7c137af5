/*
 * Returns the wrapped function's content type for the item at a position.
 */
package com.norremex.app.screens

internal class HistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(position: Int): Any? {
        return contentType(items[position])
    }
}
