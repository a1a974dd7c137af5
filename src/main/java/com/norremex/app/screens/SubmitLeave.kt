/*
 * Sends a leave request through the API; on success it closes the dialog, shows a confirmation and
 * reloads the list via refreshLeave. Other failures become a message instead of propagating.
 */
package com.norremex.app.screens

import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import com.norremex.app.api.LeaveItem
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

internal suspend fun submitLeave(
    api: ApiClient,
    category: String,
    start: String,
    end: String,
    reason: String,
    attachment: String?,
    showMessage: (String) -> Unit,
    showDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    items: MutableState<List<LeaveItem>>
) {
    try {
        api.createLeave(
            category, start, end, reason,
            attachment
        )
        showDialog.value = false
        showMessage("Pengajuan izin terkirim. Menunggu persetujuan superadmin.")
        refreshLeave(scope, api, showMessage, busy, items)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal mengirim")
    }
}
