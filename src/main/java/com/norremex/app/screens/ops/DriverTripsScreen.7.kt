package com.norremex.app.screens.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norremex.app.api.ApiClient
import com.norremex.app.api.DeliveryItem
import com.norremex.app.api.DeliveryNote
import com.norremex.app.api.TripItem
import com.norremex.app.ui.components.OpsTextField
import com.norremex.app.ui.theme.KartiniColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * The note form's item rows and the helpers that edit, add, remove and
 * submit the delivery items entered in it.
 */

@Composable
private fun NoteFormItemRow(
    item: Triple<String, String, String>,
    index: Int,
    items: SnapshotStateList<Triple<String, String, String>>
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Rows are labelled from 1, so index 0 shows "Barang 1".
        Text(
            "Barang ${index + 1}",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            color = KartiniColors.onSurface,
            modifier = Modifier.weight(1f)
        )
        if (items.size > 1) {
            // The remove button only shows while more than one row exists, so the form always
            // keeps at least one row; rows after the removed one shift down by one index.
            TextButton(onClick = { items.removeAt(index) }) {
                Icon(Icons.Default.Remove, null, tint = KartiniColors.error, modifier = Modifier.size(16.dp))
            }
        }
    }
    // The whole Triple is replaced at its index rather than changed in place, so the
    // SnapshotStateList sees the change and the row recomposes.
    OpsTextField(item.first, { v -> items[index] = item.copy(first = v) }, placeholder = "Nama barang")
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Qty keeps only the digits typed
        OpsTextField(item.second, { v -> items[index] = item.copy(second = v.filter { it.isDigit() }) }, placeholder = "Qty", keyboardType = KeyboardType.Number, modifier = Modifier.weight(1f))
        OpsTextField(item.third, { v -> items[index] = item.copy(third = v) }, placeholder = "Satuan", modifier = Modifier.weight(1f))
    }
}

private fun addNoteFormItem(items: SnapshotStateList<Triple<String, String, String>>) {
    // A new row starts blank and is dropped at submit unless a name is entered.
    items.add(Triple("", "", ""))
}

private fun submitNoteForm(
    items: SnapshotStateList<Triple<String, String, String>>,
    onError: (String) -> Unit,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    apiClient: ApiClient,
    trip: TripItem,
    onBack: () -> Unit,
    noteTo: MutableState<String>,
    noteFrom: MutableState<String>,
    noteType: MutableState<String>
) {
    // Rows without a name are skipped; a blank unit is sent as null
    val deliveryItems = items.filter { it.first.trim().isNotEmpty() }
        .map { DeliveryItem(item = it.first.trim(), qty = it.second.toIntOrNull() ?: 0, unit = it.third.takeIf { u -> u.isNotBlank() }) }
    // A blank Qty becomes 0, and so does one too long for Int, such as 99999999999, because
    // toIntOrNull returns null for it. The check stops before loading is set, so a form with no
    // named row never shows the loading state.
    if (deliveryItems.isEmpty()) { onError("Isi minimal satu barang"); return }
    // Loading is raised here, before the coroutine starts, and is passed into noteFormSubmit along
    // with the other state.
    loading.value = true
    scope.launch {
        noteFormSubmit(apiClient, trip, deliveryItems, onError, onBack, noteTo, noteFrom, noteType, loading)
    }
}

private fun setSearchQuery(state: MutableState<String>, v: String) { state.value = v }

private fun setTrips(state: MutableState<List<TripItem>>, v: List<TripItem>) { state.value = v }

private fun setSelectedTrip(state: MutableState<TripItem?>, v: TripItem?) { state.value = v }

private fun setTripFormFirstField(state: MutableState<String>, v: String) { state.value = v }

private fun setTripFormSecondField(state: MutableState<String>, v: String) { state.value = v }

private fun setTripFormThirdField(state: MutableState<String>, v: String) { state.value = v }

private fun setDeliveryNotes(state: MutableState<List<DeliveryNote>>, v: List<DeliveryNote>) { state.value = v }

private fun setNoteTo(state: MutableState<String>, v: String) { state.value = v }

private fun setNoteFrom(state: MutableState<String>, v: String) { state.value = v }

private fun setNoteType(state: MutableState<String>, v: String) { state.value = v }
