/*
 * Submits an overtime request through the API. On success it closes the dialog, shows the returned
 * minute count and calls refreshOvertime; otherwise it shows the error.
 */
package com.norremex.app.screens

import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import com.norremex.app.api.OvertimeItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitOvertime(
    api: ApiClient,
    date: String,
    start: String,
    end: String,
    reason: String,
    showMessage: (String) -> Unit,
    showDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    items: MutableState<List<OvertimeItem>>
) {
    try {
        val minutes = api.createOvertime(date, start, end, reason)
        // The dialog is closed only after the call succeeds, so a failed call leaves it open.
        showDialog.value = false
        showMessage("Pengajuan lembur terkirim • $minutes menit")
        refreshOvertime(scope, api, showMessage, busy, items)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error.
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal mengirim")
    }
}
