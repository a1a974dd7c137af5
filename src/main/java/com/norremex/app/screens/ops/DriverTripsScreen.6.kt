package com.norremex.app.screens.ops

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.norremex.app.ui.components.OpsBadge
import com.norremex.app.ui.components.OpsGhostButton
import com.norremex.app.ui.components.OpsKeyValue
import com.norremex.app.ui.theme.KartiniColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Emits its children straight into the caller's layout with no wrapping container, so the caller
 * decides how they stack. The delivered action appears only for an ISSUED note.
 */
@Composable
private fun TripDetailContent(
    note: DeliveryNote,
    item: TripItem,
    client: ApiClient,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    refreshKey: MutableState<Int>,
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

    // The status comparison ignores case.
    if (note.status.equals("ISSUED", ignoreCase = true)) {
        Spacer(Modifier.height(8.dp))
        OpsGhostButton("Tandai Terkirim", {
            scope.launch {
                // runCatching also catches CancellationException, so onFailure rethrows it to keep
                // coroutine cancellation working instead of reporting it as a failed update.
                runCatching { client.updateSuratJalanStatus(note.id, "DELIVERED") }
                    .onSuccess {
                        onMessage("Status diperbarui: DELIVERED")
                        // Bumping the shared counter is the only signal to observers that data
                        // changed; it happens only after the server call succeeds.
                        refreshKey.value++
                    }
                    .onFailure { e ->
                        if (e is CancellationException) throw e
                        onMessage(e.message ?: "Gagal memperbarui status")
                    }
            }
        }, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun RowScope.StatusBtn(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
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

private suspend fun sendStatus(
    api: ApiClient,
    tripId: String,
    status: String,
    showMessage: (String) -> Unit,
    onChanged: () -> Unit,
) {
    try {
        api.updateTripStatus(tripId, status, null, null, null)
        showMessage("Status diperbarui: $status")
        // Runs only after a successful update; a failure shows a message and skips the refresh.
        onChanged()
    } catch (e: CancellationException) {
        // Cancellation must propagate to the coroutine instead of being shown as an error
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal memperbarui status")
    }
}
