/*
 * Decodes and compresses a picked image off the main thread, shows it at once, then uploads it.
 * Each outcome goes to onNotify as (success, title, message). photoBusy is cleared on every path,
 * including a failed decode.
 */
package com.norremex.app.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPhoto(
    onNotify: (Boolean, String, String) -> Unit,
    api: ApiClient,
    uri: Uri,
    context: Context,
    photoBusy: MutableState<Boolean>,
    photoBitmap: MutableState<Bitmap?>,
) {
    // The pair holds the preview bitmap first and the upload payload second; null means the image
    // could not be loaded.
    val result = withContext(Dispatchers.IO) { loadCompressedAvatar(uri, context.contentResolver) }
    if (result == null) {
        photoBusy.value = false
        onNotify(false, "Foto Gagal Dimuat", "Coba pilih gambar lain.")
        return
    }
    // The preview is set before the upload and stays if the upload fails.
    photoBitmap.value = result.first
    try {
        api.updateMyPhoto(result.second)
        onNotify(true, "Foto Profil Diperbarui", "Foto profil Anda telah disimpan.")
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        onNotify(false, "Gagal Menyimpan Foto", e.message ?: "Periksa koneksi lalu coba lagi.")
    } finally {
        photoBusy.value = false
    }
}
