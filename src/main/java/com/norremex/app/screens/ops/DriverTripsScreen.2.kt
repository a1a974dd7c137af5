package com.norremex.app.screens.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norremex.app.api.ApiClient
import com.norremex.app.api.TripItem
import com.norremex.app.ui.components.OpsBadge
import com.norremex.app.ui.components.OpsCard
import com.norremex.app.ui.components.OpsGhostButton
import com.norremex.app.ui.components.OpsKeyValue
import com.norremex.app.ui.theme.KartiniColors
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DriverTripsScreen(
    api: ApiClient,
    name: String,
    onOpenDrawer: () -> Unit,
    onBack: () -> Unit
) {
    val scope: CoroutineScope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val showMessage = rememberOpsMessage(ctx)

    // Only the screen name survives recreation. The trips and the selection start over, and the
    // LaunchedEffect below fetches the trips again.
    var screen by rememberSaveable { mutableStateOf("list") }
    var trips by remember { mutableStateOf<List<TripItem>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }

    val selectedTripState = remember { mutableStateOf<TripItem?>(null) }
    var selectedTrip by selectedTripState

    // Fetches the driver's own trips; busy is cleared whether or not the request succeeded.
    fun load() {
        scope.launch {
            busy = true
            try {
                trips = api.listTrips(true)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope (when this screen leaves composition)
                // stops the coroutine instead of being shown as a load error.
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Gagal memuat perjalanan")
            }
            busy = false
        }
    }

    // Keyed on Unit, so the first fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    OpsScaffold(
        title = "Perjalanan Saya",
        subtitle = null,
        role = Role.DRIVER,
        signedInName = name,
        canGoBack = true,
        onBack = {
            // From a form screen, return to the detail if a trip is selected, otherwise to the list.
            when (screen) {
                "list" -> onBack()
                "tripDetail" -> screen = "list"
                else -> screen = if (selectedTrip != null) "tripDetail" else "list"
            }
        },
        onOpenDrawer = onOpenDrawer,
        useDrawer = false,
        body = {
            LazyColumn(
                contentPadding = PaddingValues(0.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                item {
                    // An infinite endX stretches the gradient across the full width of the header.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                Brush.horizontalGradient(
                                    colors = listOf(KartiniColors.primary, KartiniColors.primaryGradientEnd),
                                    startX = 0f,
                                    endX = Float.POSITIVE_INFINITY
                                )
                            )
                            .padding(horizontal = 12.dp, vertical = 12.dp)
                    ) {
                        Text("Perjalanan Saya", color = KartiniColors.primaryText, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        OpsGhostButton("Kembali", onBack, Modifier.weight(1f))
                        OpsGhostButton("Muat Ulang", {
                            // Reload always returns to the list first, so the refreshed trips are
                            // visible even when it is tapped from a form or the detail.
                            screen = "list"
                            load()
                        }, Modifier.weight(1.2f))
                    }
                }
                // Any screen value other than the three below, including "list", renders the list.
                when (screen) {
                    "formNote" -> item {
                        DriverNoteFormScreen(
                            trips = trips,
                            onBack = { screen = "tripDetail" },
                            onSubmit = { screen = "tripDetail" },
                            onShowMessage = showMessage
                        )
                    }
                    "tripDetail" -> {
                        // The id is read during composition and is null when no trip is selected.
                        val id = selectedTrip?.id
                        item {
                            DriverTripDetailScreen(
                                api,
                                id,
                                onAddNote = { screen = "formNote" },
                                onChanged = { load() },
                                onBack = { screen = "list" },
                                onShowMessage = showMessage
                            )
                        }
                    }
                    "formTrip" -> item {
                        DriverTripFormScreen(
                            trips = trips,
                            onBack = { screen = "list" },
                            onSubmit = {
                                screen = "list"
                                load()
                            },
                            onShowMessage = showMessage
                        )
                    }
                    else -> {
                        item {
                            OpsGhostButton("Bukti BBM", { screen = "formTrip" }, Modifier.fillMaxWidth())
                        }
                        if (busy) {
                            item {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                                    horizontalArrangement = Arrangement.Center
                                ) { SmallLoading() }
                            }
                        }
                        // The empty state is hidden while loading, so it never appears next to the
                        // spinner. A failed load also lands here, because trips keeps its previous
                        // value or stays empty.
                        if (trips.isEmpty() && !busy) {
                            item {
                                OpsEmptyState("Belum ada perjalanan tersimpan atau tidak dapat dimuat sekarang.")
                            }
                        }
                        // Rows are keyed by trip id so they keep their identity across reloads;
                        // ids must be unique, since LazyColumn rejects duplicate keys.
                        items(trips, key = { it.id }) { trip ->
                            TripRowItem(trip) {
                                // The selection is set before switching screens so the detail
                                // branch reads this trip's id.
                                selectedTrip = trip
                                screen = "tripDetail"
                            }
                        }
                    }
                }
            }
        }
    )
}

@Composable
private fun TripRowItem(t: TripItem, onClick: () -> Unit) {
    OpsCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Trips without a code fall back to a generic label.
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
        if (!t.vehicle.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            // The isNullOrBlank check above guarantees a non-null, non-blank value here.
            OpsKeyValue("Kendaraan", t.vehicle!!)
        }
        Spacer(Modifier.height(10.dp))
        OpsGhostButton("Buka Detail", onClick, Modifier.fillMaxWidth())
    }
}
