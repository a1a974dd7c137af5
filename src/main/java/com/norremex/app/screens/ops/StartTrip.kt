/*
 * Creates a trip from the trip form states, reports the outcome through showMessage, and clears
 * the saving flag unless the coroutine is cancelled.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import java.util.concurrent.CancellationException

internal suspend fun startTrip(
    api: ApiClient,
    showMessage: (String) -> Unit,
    onDone: () -> Unit,
    destination: MutableState<String>,
    vehicle: MutableState<String>,
    note: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        // Only the destination is trimmed, and a blank vehicle or note is sent as null; a vehicle
        // of "  " becomes null, while " B 1 " is passed untrimmed.
        api.createTrip(
            tripFormDestination(destination).trim(),
            tripFormVehicle(vehicle).takeIf { it.isNotBlank() },
            tripFormNote(note).takeIf { it.isNotBlank() },
        )
        showMessage("Perjalanan dimulai")
        onDone()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal memulai perjalanan")
    }
    // Runs after success or a reported failure, but is skipped on cancellation because the rethrow
    // leaves first.
    setTripFormSaving(saving, false)
}
