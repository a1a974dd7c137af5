/*
 * Adapts a per-item content-type function into an index-based one by reading the item at that
 * index.
 */
package com.norremex.app.screens

import com.norremex.app.api.OvertimeItem

class OvertimeItemsContentTypeLambda(
    private val contentType: (OvertimeItem) -> Any?,
    private val items: List<OvertimeItem>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
