/*
 * Key function that yields null for every item, supplying no key.
 */
package com.norremex.app.screens

internal object HistoryItemDefaultKey: (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
