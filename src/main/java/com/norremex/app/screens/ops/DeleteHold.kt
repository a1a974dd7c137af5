/*
 * Deletes a hold by id, then refetches all holds into caller state; setHolds runs only when both
 * calls succeed.
 */
package com.norremex.app.screens.ops

import com.norremex.app.api.ApiClient
import com.norremex.app.api.PosHold

private suspend fun deleteHold(
    hold: PosHold,
    api: ApiClient,
    setHolds: (List<PosHold>) -> Unit,
) {
    try {
        api.deleteHold(hold.id)
        setHolds(api.listHolds())
    } catch (e: Exception) {
        // Failures are ignored silently
    }
}
