package com.norremex.app.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource

/**
 * Muat image dari URL / data URI (base64), pakai cache di memori +
 * disk (OkHttp) lewat BrandImageLoader; kalau belum ada / gagal, tampilkan
 * [fallbackRes] dulu.
 */
@Composable
fun BrandImage(
    src: String?,
    @DrawableRes fallbackRes: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // Passed as a produceState key, so a new context restarts the load.
    val context = LocalContext.current
    // Tanpa URL: langsung aset bawaan, tanpa state.
    if (src.isNullOrBlank()) {
        Image(
            painter = painterResource(fallbackRes),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
        // Returning early skips produceState, so a blank src holds no loaded state.
        return
    }

    // key=src → otomatis muat ulang kalau URL berubah. Hasil tetap dipegang sampai
    // muat baru selesai, sehingga cache yang sudah ada langsung tampil.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, src, context) {
        // A failed load sets null, so fallbackRes shows again, even over an earlier image.
        value = BrandImageLoader.load(src)
    }

    // Copied to a local because a delegated property cannot be smart-cast to non-null.
    val loaded = bitmap
    if (loaded != null) {
        Image(
            bitmap = loaded,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else {
        // Belum ada gambar: pakai fallbackRes.
        Image(
            painter = painterResource(fallbackRes),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    }
}
