package com.norremex.app.screens.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norremex.app.api.ApiClient
import com.norremex.app.api.TripItem
import com.norremex.app.location.LocationValidator
import com.norremex.app.ui.components.OpsEmpty
import com.norremex.app.ui.components.OpsPrimaryButton
import com.norremex.app.ui.components.OpsSectionTitle
import com.norremex.app.ui.components.OpsTopBar
import com.norremex.app.ui.theme.KartiniColors

@Composable
fun DriverTripsScreen(api: ApiClient, locationValidator: LocationValidator, showMessage: (String) -> Unit, onBack: () -> Unit) {
    // Any value other than the three form or detail names renders the list.
    var screen by remember { mutableStateOf("list") }
    var trips by remember { mutableStateOf<List<TripItem>>(emptyList()) }
    // Starts true so the progress bar shows before the first load finishes.
    var busy by remember { mutableStateOf(true) }
    var selectedTrip by remember { mutableStateOf<TripItem?>(null) }
    val scope = rememberCoroutineScope()

    // Reloads the trip list, updating the busy flag and the trips state
    fun load() = loadTrips(scope, api, showMessage, { busy = it }, { trips = it })

    // Keyed on Unit, so the first load runs once when this screen enters composition, not on each
    // screen change.
    LaunchedEffect(Unit) {
        load()
    }

    Box(Modifier.fillMaxSize().background(KartiniColors.CreamBg), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            // The top-bar back always goes straight to the list and clears the selection, even
            // from the note form. Only the note form's own back returns to the detail.
            OpsTopBar(
                title = when (screen) { "formTrip" -> "Perjalanan Baru"; "tripDetail" -> "Detail Perjalanan"; "formNote" -> "Buat Surat Jalan"; else -> "Perjalanan & Surat Jalan" },
                subtitle = "Tracking perjalanan & surat jalan",
                onBack = { if (screen == "list") { onBack() } else { screen = "list"; selectedTrip = null } }
            )
            if (busy && screen == "list") LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(2.dp), color = KartiniColors.BrandGreen)
            // Only saving a new trip reloads the list. Saving a note returns to the detail with
            // the same selected trip object.
            when (screen) {
                "formTrip" -> TripForm(api, showMessage, onSaved = { screen = "list"; load() }, onBack = { screen = "list" })
                "tripDetail" -> {
                    // If no trip is selected, this sets the screen back to "list" during
                    // composition, which triggers a recomposition into the list branch instead of
                    // leaving an empty detail.
                    selectedTrip?.let { trip ->
                        TripDetail(api, trip, locationValidator, showMessage, 
                            onNote = { screen = "formNote" },
                            onRefresh = { load() },
                            onBack = { screen = "list" }
                        )
                    } ?: Unit.also { screen = "list" }
                }
                "formNote" -> {
                    // A note needs a selected trip. Without one it falls back to the list, the
                    // same way the detail screen does.
                    selectedTrip?.let { trip ->
                        NoteForm(api, trip, showMessage, onSaved = { screen = "tripDetail" }, onBack = { screen = "tripDetail" })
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
