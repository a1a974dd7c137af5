/*
 * Function object that ignores its argument and always returns null.
 */
package com.norremex.app.screens

internal object LeaveItemsNullLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
