package com.norremex.app.screens.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norremex.app.api.ApiClient
import com.norremex.app.ui.components.OpsGhostButton
import com.norremex.app.ui.components.OpsPrimaryButton
import com.norremex.app.ui.components.OpsSectionTitle
import com.norremex.app.ui.components.OpsTextField
import kotlinx.coroutines.launch
import kotlin.text.isBlank

@Composable
private fun TripForm(
    client: ApiClient,
    showMessage: (String) -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var tujuan by remember { mutableStateOf("") }
    var kendaraan by remember { mutableStateOf("") }
    var catatan by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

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
                    // Whitespace-only input counts as blank; only the destination is required, so
                    // vehicle and notes may be sent empty.
                    showMessage("Tujuan wajib diisi")
                } else {
                    // Set before launching so the button disables at once; a second tap while the
                    // request is in flight cannot start a duplicate trip.
                    sending = true
                    scope.launch {
                        runCatching {
                            // Values are trimmed only when sent; the fields keep what the user
                            // typed.
                            client.posting(
                                "attendance-trip-api.php?action=start",
                                mapOf(
                                    "tujuan" to tujuan.trim(),
                                    "kendaraan" to kendaraan.trim(),
                                    "catatan" to catatan.trim()
                                )
                            )
                        }.onSuccess { res ->
                            showMessage(res.message)
                            // The server's message is shown either way, but the form only closes
                            // when the server reports ok; a rejected start keeps the entered
                            // values for retry.
                            if (res.ok) onDone()
                        }.onFailure {
                            // Any exception from posting gets this same message, whatever its
                            // cause.
                            showMessage("Tidak bisa terhubung ke server")
                        }
                        // Reached after both success and failure because runCatching absorbs the
                        // exception, so the button always re-enables after a completed request.
                        sending = false
                    }
                }
            }
        )
        Spacer(Modifier.height(10.dp))
        OpsGhostButton(text = "Batal", onClick = onCancel, modifier = Modifier.fillMaxWidth())
    }
}
