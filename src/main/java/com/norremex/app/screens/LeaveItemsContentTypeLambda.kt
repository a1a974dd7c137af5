/*
 * Maps a list index to its item's content type via the given per-item function.
 */
package com.norremex.app.screens

import com.norremex.app.api.LeaveItem

internal class LeaveItemsContentTypeLambda(
    private val contentType: (LeaveItem) -> Any?,
    private val items: List<LeaveItem>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
