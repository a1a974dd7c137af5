package com.norremex.app.screens.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norremex.app.api.ApiClient
import com.norremex.app.api.DeliveryNote
import com.norremex.app.api.TripItem
import com.norremex.app.location.LocationValidator
import com.norremex.app.ui.components.OpsCard
import com.norremex.app.ui.components.OpsEmpty
import com.norremex.app.ui.components.OpsGhostButton
import com.norremex.app.ui.components.OpsPrimaryButton
import com.norremex.app.ui.components.OpsSectionTitle
import kotlinx.coroutines.launch

// Trip detail screen: header card, status buttons, the send-location action
// and the list of delivery notes of the trip.
@Composable
private fun TripDetail(
    client: ApiClient,
    item: TripItem,
    validator: LocationValidator,
    showMessage: (String) -> Unit,
    onCreateNote: () -> Unit,
    onChanged: () -> Unit,
    onGoList: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // The raw state object is kept so it can be handed to each note card, while the delegate below
    // reads and writes the same state.
    val notesState = remember { mutableStateOf<List<DeliveryNote>>(emptyList()) }
    var notes by notesState
    // Passed as a state object to the send-location action; here it is only read to switch the
    // button label.
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState

    fun loadNotes() {
        scope.launch {
            // On failure the previous list stays, which is empty on the first load.
            try { notes = client.api.deliveryNotes(item.id).data }
            catch (e: Exception) { showMessage(e.message ?: "Gagal memuat surat jalan") }
        }
    }
    // Keyed on the trip id, so notes are fetched again only when a different trip is shown, not on
    // every recomposition.
    LaunchedEffect(item.id) { loadNotes() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp)) {
        OpsCard { tripDetailCard(item) }
        Spacer(Modifier.height(14.dp))

        // Completed or cancelled trips get no status buttons and no send-location action, but
        // their notes stay listed and new ones can still be created.
        if (item.status != "COMPLETED" && item.status != "CANCELLED") {
            OpsSectionTitle("Perbarui Status")
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only this button depends on the status, and its flag is false once the trip is
                // ARRIVED.
                StatusBtn("Tiba", item.status != "ARRIVED") { tripDetailArrive(scope, client, item, showMessage, onChanged) }
                StatusBtn("Selesai", true) { tripDetailDone(scope, client, item, showMessage, onChanged) }
                StatusBtn("Batal", true) { tripDetailCancel(scope, client, item, showMessage, onChanged) }
            }
            Spacer(Modifier.height(10.dp))
            OpsGhostButton(if (sending) "Mengirim lokasi…" else "Kirim Lokasi Terkini",
                { tripDetailSendLocation(scope, sendingState, validator, client, item, showMessage) }, Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
        }

        OpsSectionTitle("Surat Jalan (${notes.size})")
        Spacer(Modifier.height(10.dp))
        OpsPrimaryButton("Buat Surat Jalan", onCreateNote)
        Spacer(Modifier.height(10.dp))
        if (notes.isEmpty()) OpsEmpty("Belum ada surat jalan untuk perjalanan ini.")
        else notes.forEach { note ->
            OpsCard { tripDetailNoteCard(note, scope, client, showMessage, item, notesState) }
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(10.dp))
        OpsGhostButton("Kembali ke Daftar", onGoList, Modifier.fillMaxWidth())
    }
}
