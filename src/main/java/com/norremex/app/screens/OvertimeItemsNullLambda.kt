package com.norremex.app.screens

// Default content type: no type for any item.
object OvertimeItemsNullLambda : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
