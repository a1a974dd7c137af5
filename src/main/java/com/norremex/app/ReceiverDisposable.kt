/*
 * Unregisters the broadcast receiver held in Compose state when a disposable effect ends; a null
 * state value means there is nothing to unregister.
 */
package com.norremex.app

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class ReceiverDisposable(
    private val pendingReceiverState: MutableState<BroadcastReceiver?>,
    private val scope: DisposableEffectScope,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        val receiver = pendingReceiverState.value
        if (receiver != null) {
            // runCatching absorbs the exception Android throws for a receiver that is not
            // registered.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }
}
