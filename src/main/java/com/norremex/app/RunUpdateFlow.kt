/*
 * Starts a manual download and hands off to installation when it starts; otherwise it clears the
 * updating flag and progress text, then shows an error.
 */
package com.norremex.app

import androidx.compose.runtime.MutableState

internal suspend fun runUpdateFlow(
    runManualDownload: suspend () -> Boolean,
    finishInstall: () -> Unit,
    showError: (String, String) -> Unit,
    updating: MutableState<Boolean>,
    updateProgress: MutableState<String?>,
) {
    val started = runManualDownload()
    if (started) {
        finishInstall()
    } else {
        updating.value = false
        updateProgress.value = null
        showError("Gagal Memperbarui", "Unduhan tidak dapat dimulai. Periksa koneksi lalu coba lagi.")
    }
}
