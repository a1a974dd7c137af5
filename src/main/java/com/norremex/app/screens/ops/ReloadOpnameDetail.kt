/*
 * Fetches the session's detail and writes the second element of the returned pair into the detail
 * state through setOpnameRowDetail.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import com.norremex.app.api.OpnameItem
import com.norremex.app.api.OpnameSession
import java.util.concurrent.CancellationException

internal suspend fun reloadOpnameDetail(
    api: ApiClient,
    session: OpnameSession,
    showMessage: (String) -> Unit,
    detail: MutableState<List<OpnameItem>>,
) {
    try {
        api.getOpnameDetail(session.id).second.let { setOpnameRowDetail(detail, it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // On failure the detail state is not written, so it keeps its previous rows.
        showMessage(e.message ?: "Gagal memuat detail")
    }
}
