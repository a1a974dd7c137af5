/*
 * Reads the device location through the validator and, when one is obtained, sends its coordinates
 * for the trip. The outcome goes to onMessage, and sendingLoc is cleared at the end.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import com.norremex.app.api.TripItem
import com.norremex.app.location.LocationResult
import com.norremex.app.location.LocationValidator
import java.util.concurrent.CancellationException

internal suspend fun sendTripLocation(
    validator: LocationValidator,
    api: ApiClient,
    trip: TripItem,
    onMessage: (String) -> Unit,
    sendingLoc: MutableState<Boolean>
) {
    try {
        // Any result other than Success sends nothing and shows a hint to check GPS and
        // permissions.
        when (val result = validator.getCurrentLocation()) {
            is LocationResult.Success -> {
                api.sendTripLocation(trip.id, result.latitude, result.longitude)
                onMessage("Lokasi terkirim")
            }
            else -> onMessage("Lokasi tidak tersedia. Cek GPS & izin.")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failure without a message falls back to a fixed text.
        onMessage(e.message ?: "Gagal mengirim lokasi")
    }
    sendingLoc.value = false
}
