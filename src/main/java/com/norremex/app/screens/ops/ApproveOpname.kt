/*
 * Posts an APPROVED review for the session with a null third argument, then shows a confirmation
 * and calls onChanged.
 */
package com.norremex.app.screens.ops

import com.norremex.app.api.ApiClient
import com.norremex.app.api.OpnameSession
import java.util.concurrent.CancellationException

internal suspend fun approveOpname(
    api: ApiClient,
    session: OpnameSession,
    showMessage: (String) -> Unit,
    onChanged: () -> Unit,
) {
    try {
        api.reviewOpname(session.id, "APPROVED", null)
        showMessage("Opname disetujui")
        onChanged()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown to the user as a failure message.
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal crosscek")
    }
}
