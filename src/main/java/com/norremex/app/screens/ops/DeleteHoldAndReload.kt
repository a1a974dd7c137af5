/*
 * Deletes one held order and reloads the hold list; any failure is silently ignored, so the shown
 * list stays as it was.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState

import com.norremex.app.api.ApiClient
import com.norremex.app.api.PosHold

internal suspend fun deleteHoldAndReload(
    api: ApiClient,
    hold: PosHold,
    holds: MutableState<List<PosHold>>,
) {
    try {
        api.deleteHold(hold.id)
        setKasirHolds(holds, api.listHolds())
    } catch (_: Exception) {}
}
