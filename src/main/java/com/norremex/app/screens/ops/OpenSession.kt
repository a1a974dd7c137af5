/*
 * Opens a POS session through the API with 0.0 as its argument, reports success or the error text,
 * then clears the saving flag.
 */
package com.norremex.app.screens.ops

import com.norremex.app.api.ApiClient
import java.util.concurrent.CancellationException

internal suspend fun openSession(
    api: ApiClient,
    showMessage: (String) -> Unit,
    onOpened: () -> Unit,
    setSaving: (Boolean) -> Unit,
) {
    try {
        api.openPosSession(0.0); showMessage("Sesi kasir dimulai"); onOpened()
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { showMessage(e.message ?: "Gagal memulai sesi") }
    // Runs after success or an ordinary failure, but not when a cancellation is rethrown.
    setSaving(false)
}
