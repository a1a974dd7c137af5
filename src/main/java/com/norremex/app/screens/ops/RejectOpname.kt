/*
 * Posts a REJECTED review for the session, then shows a confirmation and calls onChanged, while
 * any other exception shows its message or a fallback.
 */
package com.norremex.app.screens.ops

import com.norremex.app.api.ApiClient
import com.norremex.app.api.OpnameSession
import java.util.concurrent.CancellationException

internal suspend fun rejectOpname(
    api: ApiClient,
    session: OpnameSession,
    showMessage: (String) -> Unit,
    onChanged: () -> Unit,
) {
    try {
        api.reviewOpname(session.id, "REJECTED", null)
        showMessage("Opname ditolak")
        onChanged()
    } catch (e: CancellationException) {
        // Cancellation propagates instead of being reported.
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal crosscek")
    }
}
