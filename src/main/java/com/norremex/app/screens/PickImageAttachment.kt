/*
 * Loads the image at a content URI on the IO dispatcher via loadCompressed, then stores the bitmap
 * and string into Compose state.
 */
package com.norremex.app.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickImageAttachment(
    uri: Uri,
    context: Context,
    attaching: MutableState<Boolean>,
    attachmentBitmap: MutableState<Bitmap?>,
    attachmentB64: MutableState<String?>
) {
    val pair = withContext(Dispatchers.IO) { loadCompressed(uri, context.contentResolver) }
    // Cleared before the null check so the attaching flag drops even when loading returns nothing.
    attaching.value = false
    if (pair == null) return
    attachmentBitmap.value = pair.first
    attachmentB64.value = pair.second
}
