/*
 * Shows a driver their own trips and lets them start a trip, change its status, send a location
 * and write delivery notes for it. The root composable keeps a string `screen` and the selected
 * trip, and switches between the trip list, the new-trip form, the trip detail and the note form.
 * Each sub-screen gets remembered `MutableState` objects and callbacks rather than owning the
 * data. Network work runs in coroutines from `rememberCoroutineScope`. `CancellationException` is
 * rethrown and any other failure's message goes to `showMessage`. The note form holds its item
 * rows as name/qty/unit triples and turns the named rows into `DeliveryItem`s on submit.
 */
package com.norremex.app.screens.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.norremex.app.location.LocationValidator
import com.norremex.app.ui.components.OpsBadge
import com.norremex.app.ui.components.OpsCard
import com.norremex.app.ui.components.OpsEmpty
import com.norremex.app.ui.components.OpsGhostButton
import com.norremex.app.ui.components.OpsKeyValue
import com.norremex.app.ui.components.OpsPrimaryButton
import com.norremex.app.ui.components.OpsSectionTitle
import com.norremex.app.ui.components.OpsTextField
import com.norremex.app.ui.components.OpsTopBar
import com.norremex.app.ui.theme.KartiniColors
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DriverTripsScreen(api: ApiClient, locationValidator: LocationValidator, showMessage: (String) -> Unit, onBack: () -> Unit) {
    // Recognised values are "list", "formTrip", "tripDetail" and "formNote". Any other string
    // falls into the `else` branch and renders the list.
    var screen by remember { mutableStateOf("list") }
    var trips by remember { mutableStateOf<List<TripItem>>(emptyList()) }
    var busy by remember { mutableStateOf(true) }
    // This is the trip shown by the detail and note screens. When it is null on either of those
    // screens, composition sends the user back to the list.
    var selectedTrip by remember { mutableStateOf<TripItem?>(null) }
    val scope = rememberCoroutineScope()

    // Reloads the trip list, updating the busy flag, the trips state and the shown trip
    fun load() = loadTrips(scope, api, showMessage, { busy = it }, { trips = it; selectedTrip = selectedTrip?.let { s -> it.find { t -> t.id == s.id } ?: s } })

    // The key is `Unit`, so the list is fetched once when this screen first enters composition.
    // Later reloads come only from the callbacks below.
    LaunchedEffect(Unit) {
        load()
    }

    Box(Modifier.fillMaxSize().background(KartiniColors.creamBg), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            // Back from any sub-screen returns to the list and clears the selection. Only on the
            // list screen does it call the outer `onBack`.
            OpsTopBar(
                title = when (screen) { "formTrip" -> "Perjalanan Baru"; "tripDetail" -> "Detail Perjalanan"; "formNote" -> "Buat Surat Jalan"; else -> "Perjalanan & Surat Jalan" },
                subtitle = "Tracking perjalanan & surat jalan",
                onBack = { if (screen == "list") { onBack() } else { screen = "list"; selectedTrip = null } }
            )
            // The thin progress bar appears only on the list screen. A reload triggered from the
            // detail screen still toggles `busy` but shows nothing there.
            if (busy && screen == "list") LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(2.dp), color = KartiniColors.brandGreen)
            // A finished new-trip form returns to the list and reloads it. Cancelling returns
            // without a reload.
            when (screen) {
                "formTrip" -> TripForm(api, showMessage, onDone = { screen = "list"; load() }, onCancel = { screen = "list" })
                "tripDetail" -> {
                    // `onChanged` reloads the whole list, and `load` swaps `selectedTrip` for the
                    // fresh copy with the same id. That fresh copy lets the detail screen show the
                    // new status.
                    selectedTrip?.let { trip ->
                        TripDetail(api, trip, locationValidator, showMessage, 
                            onCreateNote = { screen = "formNote" },
                            onChanged = { load() },
                            onGoList = { screen = "list" }
                        )
                    } ?: Unit.also { screen = "list" }
                }
                "formNote" -> {
                    // Done and cancel both go back to the detail screen. The detail composable
                    // re-enters composition, so its remembered notes start empty and its
                    // `LaunchedEffect` fetches them again.
                    selectedTrip?.let { trip ->
                        NoteForm(api, trip, showMessage, onDone = { screen = "tripDetail" }, onCancel = { screen = "tripDetail" })
                    } ?: Unit.also { screen = "list" }
                }
                else -> {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp)) {
                        OpsPrimaryButton("Mulai Perjalanan Baru", { screen = "formTrip" })
                        Spacer(Modifier.height(18.dp))
                        OpsSectionTitle("Perjalanan Saya (${trips.size})")
                        Spacer(Modifier.height(12.dp))
                        if (trips.isEmpty()) {
                            OpsEmpty("Belum ada perjalanan. Mulai perjalanan baru di atas.")
                        } else {
                            // Every trip is composed inside one scrolling `Column`, not a lazy
                            // list. All rows exist at once however long the list is.
                            trips.forEach { trip ->
                                TripRowItem(trip) { 
                                    selectedTrip = trip
                                    screen = "tripDetail"
                                }
                                Spacer(Modifier.height(10.dp))
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

// Fetches the driver's own trips; busy is cleared whether or not the request succeeded.
private fun loadTrips(
    scope: CoroutineScope,
    api: ApiClient,
    showMessage: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    setTrips: (List<TripItem>) -> Unit
) {
    // `setBusy(true)` runs inside the coroutine, so `busy` is raised again on each reload even
    // though it starts as true. On failure `setTrips` is not called and the old list stays.
    scope.launch {
        setBusy(true)
        try {
            setTrips(api.listTrips(mine = true))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showMessage(e.message ?: "Gagal memuat perjalanan")
        }
        setBusy(false)
    }
}

/**
 * Summary card for one trip: code, destination, status badge and, when present, the vehicle. The
 * detail button calls `onClick`, which selects the trip and opens its detail screen.
 */
@Composable
private fun TripRowItem(t: TripItem, onClick: () -> Unit) {
    OpsCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    t.code ?: "Perjalanan",
                    color = KartiniColors.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    "Tujuan: " + (t.destination ?: "-"),
                    color = KartiniColors.onSurfaceMuted,
                    fontSize = 12.sp
                )
            }
            OpsBadge(t.status)
        }
        // The vehicle row is shown only for a non-blank vehicle. The `!!` is reached only after
        // that check.
        if (!t.vehicle.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            OpsKeyValue("Kendaraan", t.vehicle!!)
        }
        Spacer(Modifier.height(10.dp))
        OpsGhostButton("Buka Detail", onClick, Modifier.fillMaxWidth())
    }
}

/**
 * Form for starting a trip. The `MutableState` objects are kept apart from their delegated vars so
 * the objects themselves can be handed to `startTrip`.
 */
@Composable
private fun TripForm(
    client: ApiClient,
    showMessage: (String) -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val tujuanState = remember { mutableStateOf("") }
    var tujuan by tujuanState
    val kendaraanState = remember { mutableStateOf("") }
    var kendaraan by kendaraanState
    val catatanState = remember { mutableStateOf("") }
    var catatan by catatanState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        OpsSectionTitle("Rincian Perjalanan")
        Spacer(Modifier.height(12.dp))
        OpsTextField(value = tujuan, onValueChange = { tujuan = it }, label = "Tujuan perjalanan *")
        Spacer(Modifier.height(10.dp))
        OpsTextField(value = kendaraan, onValueChange = { kendaraan = it }, label = "Kendaraan (mis. L 1234 AB)")
        Spacer(Modifier.height(10.dp))
        OpsTextField(value = catatan, onValueChange = { catatan = it }, label = "Catatan")
        Spacer(Modifier.height(16.dp))
        OpsPrimaryButton(
            text = if (sending) "Memulai…" else "Mulai Perjalanan",
            enabled = !sending,
            onClick = {
                if (tujuan.isBlank()) {
                    showMessage("Tujuan wajib diisi")
                } else {
                    // `sending` is raised before the coroutine starts, so the button is disabled
                    // from the same click. The state object goes to `startTrip`, which receives
                    // all three field states and `onDone`.
                    sending = true
                    scope.launch {
                        startTrip(client, showMessage, onDone, tujuanState, kendaraanState, catatanState, sendingState)
                    }
                }
            }
        )
        Spacer(Modifier.height(10.dp))
        OpsGhostButton(text = "Batal", onClick = onCancel, modifier = Modifier.fillMaxWidth())
    }
}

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
    // This scope belongs to the detail composable. Status, location and note coroutines launched
    // from it are cancelled when the detail screen leaves composition.
    val scope = rememberCoroutineScope()
    val notesState = remember { mutableStateOf<List<DeliveryNote>>(emptyList()) }
    var notes by notesState
    val sendingState = remember { mutableStateOf(false) }
    // Read-only here. The flag is written through `setTripDetailLoading` from
    // `tripDetailLocationAction` and whatever `sendTripLocation` does with the same state.
    val sending by sendingState

    fun loadNotes() {
        loadTripNotes(scope, client, item, showMessage, notesState)
    }
    // Keyed on the trip id, so a refreshed `TripItem` with the same id does not refetch notes.
    // Only a different trip or a new composition does.
    LaunchedEffect(item.id) { loadNotes() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp)) {
        OpsCard { TripItemBody(item) }
        Spacer(Modifier.height(14.dp))

        // Status and location controls are hidden once the status is exactly "COMPLETED" or
        // "CANCELLED". The comparison is case-sensitive, unlike the "ISSUED" check on notes.
        if (item.status != "COMPLETED" && item.status != "CANCELLED") {
            OpsSectionTitle("Perbarui Status")
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "Tiba" is disabled while the trip is already "ARRIVED". "Selesai" and "Batal"
                // are always enabled. Each button launches its own coroutine, and `onChanged` is
                // passed along for the list reload.
                StatusBtn("Tiba", item.status != "ARRIVED") { scope.launch { markTripArrived(client, item, showMessage, onChanged) } }
                StatusBtn("Selesai", true) { scope.launch { markTripCompleted(client, item, showMessage, onChanged) } }
                StatusBtn("Batal", true) { scope.launch { markTripCancelled(client, item, showMessage, onChanged) } }
            }
            Spacer(Modifier.height(10.dp))
            OpsGhostButton(if (sending) "Mengirim lokasi…" else "Kirim Lokasi Terkini",
                { tripDetailLocationAction(scope, sendingState, validator, client, item, showMessage) }, Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
        }

        OpsSectionTitle("Surat Jalan (${notes.size})")
        Spacer(Modifier.height(10.dp))
        OpsPrimaryButton("Buat Surat Jalan", onCreateNote)
        Spacer(Modifier.height(10.dp))
        if (notes.isEmpty()) OpsEmpty("Belum ada surat jalan untuk perjalanan ini.")
        else notes.forEach { note ->
            OpsCard { DeliveryNoteBody(note, item, client, scope, showMessage, notesState) }
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(10.dp))
        OpsGhostButton("Kembali ke Daftar", onGoList, Modifier.fillMaxWidth())
    }
}

private fun tripDetailNotes(state: MutableState<List<DeliveryNote>>) = state.value

private fun setTripDetailNotes(state: MutableState<List<DeliveryNote>>, value: List<DeliveryNote>) {
    state.value = value
}

private fun isTripDetailLoading(state: MutableState<Boolean>) = state.value

/**
 * Writes the location-sending flag that drives the "Mengirim lokasi…" label.
 */
private fun setTripDetailLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Fetches the delivery notes of `trip` and replaces the list on success. On failure the previous
 * list stays and the error message, or a default, is shown. No loading flag is touched.
 */
internal fun loadTripNotes(
    scope: CoroutineScope,
    client: ApiClient,
    trip: TripItem,
    showMessage: (String) -> Unit,
    notes: MutableState<List<DeliveryNote>>,
) {
    scope.launch {
        try {
            setTripDetailNotes(notes, client.listDeliveryNotes(trip.id))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            showMessage(error.message ?: "Gagal memuat surat jalan")
        }
    }
}

/**
 * Detail header for a trip. Missing driver, destination and vehicle show "-". The note row appears
 * only when non-blank, and the position row only when both coordinates exist.
 */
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
    if (trip.lastLat != null && trip.lastLng != null) {
        // `Locale.US` keeps a dot as the decimal separator on any device locale. For example, -6.2
        // and 106.816666 become "-6.20000, 106.81667".
        OpsKeyValue("Posisi", String.format(Locale.US, "%.5f, %.5f", trip.lastLat, trip.lastLng))
    }
}

/**
 * The loading flag is set synchronously before the launch, so the label changes on the same click.
 * `sendTripLocation` receives the same state object along with the validator.
 */
private fun tripDetailLocationAction(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    locationValidator: LocationValidator,
    client: ApiClient,
    trip: TripItem,
    showMessage: (String) -> Unit,
) {
    setTripDetailLoading(loading, true)
    scope.launch {
        sendTripLocation(locationValidator, client, trip, showMessage, loading)
    }
}

/**
 * Card body for one delivery note. Missing code, recipient and address fall back to a label or
 * "-", and `totalItems` is shown as given.
 */
@Composable
private fun DeliveryNoteBody(
    note: DeliveryNote,
    item: TripItem,
    client: ApiClient,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    notes: MutableState<List<DeliveryNote>>,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                note.code ?: "Surat Jalan",
                color = KartiniColors.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Penerima: ${note.recipientName ?: "-"}",
                color = KartiniColors.onSurfaceMuted,
                fontSize = 12.sp,
            )
        }
        OpsBadge(note.status)
    }
    Spacer(Modifier.height(6.dp))
    OpsKeyValue("Alamat", note.address ?: "-")
    OpsKeyValue("Jumlah item", "${note.totalItems}")

    // The deliver action is offered only for notes whose status equals "ISSUED" in any letter
    // case.
    if (note.status.equals("ISSUED", ignoreCase = true)) {
        Spacer(Modifier.height(8.dp))
        OpsGhostButton("Tandai Terkirim", {
            // The same scope launches the call and is also passed into `markNoteDelivered`,
            // together with the trip and the shared notes state.
            scope.launch { markNoteDelivered(client, note, onMessage, scope, item, notes) }
        }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Equal-width button inside the status `Row`, using `RowScope.weight`.
 */
@Composable
private fun RowScope.StatusBtn(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The click is guarded by `enabled` in addition to `TextButton`'s own `enabled`, so `onClick`
    // cannot run while disabled.
    TextButton(
        onClick = { if (enabled) onClick() },
        modifier = Modifier.weight(1f),
        enabled = enabled,
    ) {
        Text(
            label,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Sends only the new status for `tripId`, with the other three arguments null. The confirmation
 * and `onChanged` run only after the call returns without throwing, so the list reloads only on
 * success.
 */
internal suspend fun sendStatus(
    api: ApiClient,
    tripId: String,
    status: String,
    showMessage: (String) -> Unit,
    onChanged: () -> Unit,
) {
    try {
        api.updateTripStatus(tripId, status, null, null, null)
        showMessage("Status diperbarui: $status")
        onChanged()
    } catch (e: CancellationException) {
        // Cancellation must propagate to the coroutine instead of being shown as an error
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal memperbarui status")
    }
}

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
    // One editable item row bound to position `index` in `items`. Every edit replaces the whole
    // `Triple` at that index with a copy of `item`, and the list change recomposes the form.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "Barang ${index + 1}",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            color = KartiniColors.onSurface,
            modifier = Modifier.weight(1f)
        )
        // Removal is offered only while there is more than one row, so this button cannot empty
        // the list.
        if (items.size > 1) {
            TextButton(onClick = { items.removeAt(index) }, content = ComposableSingletonsDriverTripsScreen.removeRowLabel)
        }
    }
    OpsTextField(item.first, { v -> items[index] = item.copy(first = v) }, placeholder = "Nama barang")
    Spacer(Modifier.height(8.dp))
    // Qty and unit sit side by side at equal width. Typing "12a" into qty stores "12".
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Qty keeps only the digits typed
        OpsTextField(item.second, { v -> items[index] = item.copy(second = v.filter { it.isDigit() }) }, placeholder = "Qty", keyboardType = KeyboardType.Number, modifier = Modifier.weight(1f))
        OpsTextField(item.third, { v -> items[index] = item.copy(third = v) }, placeholder = "Satuan", modifier = Modifier.weight(1f))
    }
}

/**
 * Appends an empty name/qty/unit row, which the form renders as a new card below the others.
 */
private fun addNoteFormItem(items: SnapshotStateList<Triple<String, String, String>>) {
    items.add(Triple("", "", ""))
}

/**
 * Builds the delivery items from the rows, rejects an empty result, and then raises `loading` and
 * launches `saveDeliveryNote` with the items, the three text states and `onBack`. A qty that does
 * not parse becomes 0. For example, ("Paku","","kg") is sent with qty 0 and unit "kg".
 */
private fun submitNoteForm(
    items: SnapshotStateList<Triple<String, String, String>>,
    onError: (String) -> Unit,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    apiClient: ApiClient,
    trip: TripItem,
    onBack: () -> Unit,
    recipient: MutableState<String>,
    address: MutableState<String>,
    note: MutableState<String>
) {
    // Rows without a name are skipped; a blank unit is sent as null
    val deliveryItems = items.filter { it.first.trim().isNotEmpty() }
        .map { DeliveryItem(productId = null, productName = it.first.trim(), sku = null, qty = it.second.toIntOrNull() ?: 0, unit = it.third.takeIf { u -> u.isNotBlank() }) }
    // This check returns before `loading` is touched, so the save button stays enabled after the
    // message.
    if (deliveryItems.isEmpty()) { onError("Isi minimal satu barang"); return }
    // Loading is raised here, before the coroutine starts, and is passed into saveDeliveryNote along
    // with the other state.
    loading.value = true
    scope.launch {
        saveDeliveryNote(apiClient, trip, deliveryItems, onError, onBack, recipient, address, note, loading)
    }
}

/**
 * Each of these one-line helpers just writes or reads `value` on the state it is given.
 */
private fun setSearchQuery(state: MutableState<String>, v: String) { state.value = v }

private fun setTrips(state: MutableState<List<TripItem>>, v: List<TripItem>) { state.value = v }

private fun setSelectedTrip(state: MutableState<TripItem?>, v: TripItem?) { state.value = v }

private fun setTripFormDestination(state: MutableState<String>, v: String) { state.value = v }

private fun setTripFormVehicle(state: MutableState<String>, v: String) { state.value = v }

private fun setTripFormNote(state: MutableState<String>, v: String) { state.value = v }

private fun setDeliveryNotes(state: MutableState<List<DeliveryNote>>, v: List<DeliveryNote>) { state.value = v }

private fun setNoteRecipient(state: MutableState<String>, v: String) { state.value = v }

private fun setNoteAddress(state: MutableState<String>, v: String) { state.value = v }

private fun setNoteText(state: MutableState<String>, v: String) { state.value = v }

internal fun tripFormDestination(state: MutableState<String>) = state.value

internal fun tripFormVehicle(state: MutableState<String>) = state.value

internal fun tripFormNote(state: MutableState<String>) = state.value

/**
 * Writes the trip form's sending flag.
 */
internal fun setTripFormSaving(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * Form for a new delivery note on `item`. It holds recipient, address and note text plus the item
 * rows. The states are passed as objects to `submitNoteForm`, and done or cancel return to the
 * trip detail.
 */
@Composable
private fun NoteForm(
    client: ApiClient,
    item: TripItem,
    showMessage: (String) -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val recipientState = remember { mutableStateOf("") }
    var recipient by recipientState
    val addressState = remember { mutableStateOf("") }
    var address by addressState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    // Starts with one blank row, so the form always shows at least one item card.
    val rows = remember { mutableStateListOf(Triple("", "", "")) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OpsSectionTitle("Data Penerima")
        Spacer(Modifier.height(12.dp))
        OpsTextField(recipient, onValueChange = { recipient = it }, label = "Nama penerima / tujuan")
        Spacer(Modifier.height(10.dp))
        OpsTextField(address, onValueChange = { address = it }, label = "Alamat")
        Spacer(Modifier.height(10.dp))
        OpsTextField(note, onValueChange = { note = it }, label = "Catatan")

        Spacer(Modifier.height(16.dp))
        OpsSectionTitle("Daftar Barang")
        Spacer(Modifier.height(10.dp))
        // Rows are keyed only by position. Removing a row shifts the labels and indices of the
        // rows after it.
        rows.forEachIndexed { index, row ->
            OpsCard { NoteFormItemRow(row, index, rows) }
            Spacer(Modifier.height(10.dp))
        }
        OpsGhostButton(
            text = "+ Tambah Baris",
            onClick = { addNoteFormItem(rows) },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))

        // Rows with a blank name are dropped and the rest are sent in order. For rows
        // ("Semen","10","sak") and ("","5","kg"), only the first is sent. With no named row nothing
        // is sent and "Isi minimal satu barang" is shown.
        OpsPrimaryButton(
            text = if (saving) "Menyimpan…" else "Simpan Surat Jalan",
            onClick = {
                submitNoteForm(rows, showMessage, scope, savingState, client, item, onDone, recipientState, addressState, noteState)
            },
            enabled = !saving,
        )
        Spacer(Modifier.height(10.dp))
        OpsGhostButton(
            text = "Batal",
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(20.dp))
    }
}
