/*
 * Closes the cashier session with the counted cash and an optional note, then puts the server's
 * expected cash and difference into result and calls onDone. Errors other than cancellation are
 * reported through showMessage, and saving is set back to false afterwards.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState

import com.norremex.app.api.ApiClient
import com.norremex.app.ui.components.formatRp

import java.util.concurrent.CancellationException

internal suspend fun closeSessionRequest(
    api: ApiClient,
    showMessage: (String) -> Unit,
    onDone: () -> Unit,
    cash: MutableState<String>,
    note: MutableState<String>,
    result: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        // Cash text that does not parse is sent as 0.0, and a blank note is sent as null.
        val json = api.closePosSession(closeSessionCash(cash).toDoubleOrNull() ?: 0.0, closeSessionNote(note).ifBlank { null })
        // Missing fields in the response read as 0.0.
        val exp = json.optDouble("expectedCash", 0.0)
        val diff = json.optDouble("cashDiff", 0.0)
        setCloseSessionResult(result, "Kas seharusnya ${formatRp(exp)} • Selisih ${formatRp(diff)}")
        showMessage("Sesi kasir ditutup")
        onDone()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal menutup sesi")
    }
    setCloseSessionSaving(saving, false)
}

private fun closeSessionCash(cash: MutableState<String>) = cash.value

private fun closeSessionNote(note: MutableState<String>) = note.value

private fun setCloseSessionResult(
    result: MutableState<String>,
    value: String,
) {
    result.value = value
}

private fun setCloseSessionSaving(
    saving: MutableState<Boolean>,
    value: Boolean,
) {
    saving.value = value
}
