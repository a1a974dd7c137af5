/*
 * Marks one delivery note as delivered on the server and reports the outcome through onMessage. On
 * success, it reloads the trip's notes into the shared notes state.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import com.norremex.app.api.DeliveryNote
import com.norremex.app.api.TripItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun markNoteDelivered(
    api: ApiClient,
    note: DeliveryNote,
    onMessage: (String) -> Unit,
    scope: CoroutineScope,
    trip: TripItem,
    notes: MutableState<List<DeliveryNote>>
) {
    try {
        api.markDeliveryDelivered(note.id)
        onMessage("Ditandai terkirim")
        // The reload runs only after the server call returns without throwing, so the list is
        // refreshed only when the change went through.
        loadTripNotes(scope, api, trip, onMessage, notes)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being shown as an error
        // message.
        throw e
    } catch (e: Exception) {
        onMessage(e.message ?: "Gagal")
    }
}
