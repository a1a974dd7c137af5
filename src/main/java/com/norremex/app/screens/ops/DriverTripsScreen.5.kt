package com.norremex.app.screens.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norremex.app.api.ApiClient
import com.norremex.app.api.DeliveryNote
import com.norremex.app.api.TripItem
import com.norremex.app.location.LocationValidator
import com.norremex.app.ui.components.OpsBadge
import com.norremex.app.ui.components.OpsKeyValue
import com.norremex.app.ui.theme.KartiniColors
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun tripDetailNotes(state: MutableState<List<DeliveryNote>>) = state.value

private fun setTripDetailNotes(state: MutableState<List<DeliveryNote>>, value: List<DeliveryNote>) {
    state.value = value
}

private fun isTripDetailLoading(state: MutableState<Boolean>) = state.value

private fun setTripDetailLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun loadTripNotes(
    scope: CoroutineScope,
    client: ApiClient,
    trip: TripItem,
    showMessage: (String) -> Unit,
    notes: MutableState<List<DeliveryNote>>,
) {
    scope.launch {
        try {
            // The list is replaced only on success; on failure the previously shown notes stay.
            setTripDetailNotes(notes, client.listDeliveryNotes(trip.id))
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; otherwise the generic catch
            // below would treat it as a load failure and show a message.
            throw error
        } catch (error: Exception) {
            showMessage(error.message ?: "Gagal memuat surat jalan")
        }
    }
}

@Composable
private fun TripItemBody(trip: TripItem) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            trip.code ?: "Perjalanan",
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            color = KartiniColors.onSurface,
        )
        OpsBadge(trip.status)
    }
    Spacer(Modifier.height(8.dp))
    OpsKeyValue("Driver", trip.driverName ?: "-")
    OpsKeyValue("Tujuan", trip.destination ?: "-")
    OpsKeyValue("Kendaraan", trip.vehicle ?: "-")
    if (!trip.note.isNullOrBlank()) OpsKeyValue("Catatan", trip.note!!)
    // A position is shown only when both coordinates are present.
    if (trip.lastLat != null && trip.lastLng != null) {
        // Locale.US keeps a dot as decimal separator on every device, e.g. -6.2, 106.816666 gives
        // "-6.20000, 106.81667".
        OpsKeyValue("Posisi", String.format(Locale.US, "%.5f, %.5f", trip.lastLat, trip.lastLng))
    }
}

private fun tripDetailLocationAction(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    locationValidator: LocationValidator,
    client: ApiClient,
    trip: TripItem,
    showMessage: (String) -> Unit,
) {
    // Set before launching so the loading state shows immediately.
    setTripDetailLoading(loading, true)
    scope.launch {
        // A null result means no location; the error callback has already reported it, so nothing
        // is sent.
        locationValidator.validateCurrentLocation { error ->
            showMessage(error ?: "Gagal mengambil lokasi")
        }?.let { location ->
            showMessage(CollaborationActions.updateTripLocation(client, trip, location))
        }
        // Runs after validation returns, whether or not a location was obtained.
        setTripDetailLoading(loading, false)
    }
}
