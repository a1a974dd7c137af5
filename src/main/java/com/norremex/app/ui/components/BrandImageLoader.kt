package com.norremex.app.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loader image sederhana dengan cache 2 lapis:
 *  1. Memori : LruCache keyed by URL.
 *  2. Disk   : OkHttp Cache.
 * Decode dilakukan di Dispatchers.IO, hasil jadi ImageBitmap siap pakai di Compose.
 */
internal object BrandImageLoader {

    private val client: OkHttpClient by lazy {
        // Dir temp sistem; kalau property tidak ada, pakai /tmp.
        val dir = File(System.getProperty("java.io.tmpdir") ?: "/tmp", "brand_img")
        OkHttpClient.Builder()
            .cache(runCatching { Cache(dir, 20L * 1024 * 1024) }.getOrNull()) // 20 MB
            .build()
    }

    // Cache memori: maksimal 24 gambar.
    private val mem = LruCache<String, ImageBitmap>(24)

    /**
     * Kembalikan ImageBitmap untuk [src] (URL atau data URI), atau null gagal.
     * Cek cache memori dulu, lalu jaringan (OkHttp, baca cache disknya), decode, simpan.
     */
    suspend fun load(src: String?): ImageBitmap? {
        if (src.isNullOrBlank()) return null
        mem.get(src)?.let { return it }
        val bmp = withContext(Dispatchers.IO) {
            // Any exception from a bad URL, network or decode becomes null instead of crashing the
            // coroutine.
            runCatching {
                if (src.startsWith("data:")) decodeDataUri(src) else fetchUrl(src)
            }.getOrNull()
        } ?: return null
        val imageBitmap = bmp.asImageBitmap()
        // Only successes are stored, so a failed src is retried on the next call.
        mem.put(src, imageBitmap)
        return imageBitmap
    }

    /** `data:image/...;base64,XXXX` → Bitmap (base64 default). */
    private fun decodeDataUri(src: String): Bitmap? {
        // The first comma ends the header, since base64 text never contains a comma.
        val comma = src.indexOf(',')
        if (comma < 0) return null
        val b64 = src.substring(comma + 1)
        val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return null
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** URL → Bitmap lewat OkHttp (otomatis pakai disk cache). */
    private fun fetchUrl(url: String): Bitmap? {
        val request = Request.Builder().url(url).build()
        // use closes the response body on every return path.
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body ?: return null
            val bytes = body.bytes()
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }
}
