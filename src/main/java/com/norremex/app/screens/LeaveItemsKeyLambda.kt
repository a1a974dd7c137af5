/*
 * Maps a list index to the non-null key its item gets from the key function.
 */
package com.norremex.app.screens

import com.norremex.app.api.LeaveItem

internal class LeaveItemsKeyLambda(private val key: (LeaveItem) -> Any, private val items: List<LeaveItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
