/*
 * Sends the CANCELLED status for the trip's id through sendStatus, and passes onChanged along as
 * its callback.
 */
package com.norremex.app.screens.ops

import com.norremex.app.api.ApiClient
import com.norremex.app.api.TripItem

internal suspend fun markTripCancelled(
    api: ApiClient,
    trip: TripItem,
    onMessage: (String) -> Unit,
    onChanged: () -> Unit
) {
    sendStatus(api, trip.id, "CANCELLED", onMessage, { onChanged() })
}
