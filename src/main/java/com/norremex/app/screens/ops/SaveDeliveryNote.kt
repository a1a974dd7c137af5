/*
 * Creates a delivery note for a trip from the form's recipient, address and note fields plus the
 * items. It reports the result and then clears the saving flag.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import com.norremex.app.api.DeliveryItem
import com.norremex.app.api.TripItem
import java.util.concurrent.CancellationException

internal suspend fun saveDeliveryNote(
    api: ApiClient,
    trip: TripItem,
    items: List<DeliveryItem>,
    onMessage: (String) -> Unit,
    onDone: () -> Unit,
    recipient: MutableState<String>,
    address: MutableState<String>,
    note: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        api.createDeliveryNote(
            trip.id,
            recipient.value.ifBlank { null },
            address.value.ifBlank { null },
            note.value.ifBlank { null },
            items
        )
        onMessage("Surat jalan dibuat")
        // onDone runs only after a successful create, never after a failure.
        onDone()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onMessage(e.message ?: "Gagal menyimpan surat jalan")
    }
    saving.value = false
}
