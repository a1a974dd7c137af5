/*
 * Sends a password change built from the current field values. Success goes to onDone, a failure
 * message goes into error, and loading is cleared in every case.
 */
package com.norremex.app.screens

import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient

internal suspend fun submitPasswordChange(
    api: ApiClient,
    current: MutableState<String>,
    newPw: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    onDone: (Boolean, String, String) -> Unit,
) {
    try {
        api.changePassword(current.value, newPw.value)
        onDone(true, "Password Diperbarui", "Password Anda berhasil diganti. Gunakan password baru saat login berikutnya.")
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Cancellation propagates instead of being shown as an error message.
        throw e
    } catch (e: Exception) {
        // Uses the fallback text when the exception carries no message.
        error.value = e.message ?: "Gagal mengganti password. Periksa koneksi lalu coba lagi."
    } finally {
        loading.value = false
    }
}
