package com.norremex.app.api

import android.content.Context
import android.provider.Settings
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient(context: Context) {

    companion object {
        private const val KEY_CONFIG = "config"
        private const val KEY_ME = "me"
        private const val KEY_TODAY = "today"
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("absensi_prefs", Context.MODE_PRIVATE)

    /**
     * callTimeout caps the whole call at 30 s, covering connect, write and read together.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
        .build()

    /**
     * The trailing slash is trimmed, so every path must start with "/". For example, "/health"
     * gives ".../api/health".
     */
    private val base = "https://api.attendance.example/api/".trimEnd('/')
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val formType = "application/x-www-form-urlencoded".toMediaType()

    /** Callback saat server menolak token. Dipanggil sekali per sesi (flag sessionFlagged). */
    var onSessionExpired: ((String) -> Unit)? = null
    @Volatile private var sessionFlagged = false

    /** Konversi HTTP non-2xx; lempar SessionExpiredException bila token dicabut server. */
    private fun ensureSessionValid(code: Int, raw: String): Nothing {
        val msg = extractError(raw, code)
        val revoked = (code == 401 || code == 403) && !token().isNullOrBlank() &&
            (code == 401 ||
                msg.lowercase().let { it.contains("dicabut") || it.contains("dihapus") || it.contains("dinonaktifkan") })
        if (revoked) {
            // The callback fires once until saveSession or logout clears the flag. Later rejected
            // calls still throw SessionExpiredException.
            if (!sessionFlagged) {
                sessionFlagged = true
                onSessionExpired?.invoke(msg)
            }
            throw SessionExpiredException(msg)
        }
        throw HttpStatusException(code, msg)
    }

    val queue: AttendanceQueueManager by lazy { AttendanceQueueManager(appContext, this) }

    /** Pemanasan server: kirim request ringan ke /health tanpa menunggu hasilnya. */
    fun warmUp() {
        // This is fire-and-forget. Failures are ignored, and building or enqueueing the call
        // cannot throw to the caller.
        runCatching {
            client.newCall(Request.Builder().url("$base/health").get().build())
                .enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) { }
                    // Closing the response returns the connection to the pool, so later calls can
                    // reuse the warmed connection.
                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) { response.close() }
                })
        }
    }

    fun isLoggedIn(): Boolean = !token().isNullOrBlank()
    fun token(): String? = prefs.getString("token", null)
    fun employeeName(): String = prefs.getString("employeeName", "Karyawan") ?: "Karyawan"
    fun employeeCode(): String = prefs.getString("employeeCode", "") ?: ""

    fun logout() {
        // Clearing the flag lets the expiry callback fire again for the next session.
        sessionFlagged = false
        prefs.edit()
            .remove("token")
            .remove("employeeName")
            .remove("employeeCode")
            .remove("cached_employeeCode")
            .apply()
    }

    private fun saveSession(token: String, name: String, code: String) {
        sessionFlagged = false
        prefs.edit()
            .putString("token", token)
            .putString("employeeName", name)
            .putString("employeeCode", code)
            .apply()
    }

    private fun deviceId(): String =
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    private fun headers(builder: Request.Builder) {
        builder.addHeader("Accept", "application/json")
        builder.addHeader("X-Device-Id", deviceId())
        token()?.let { builder.addHeader("Authorization", "Bearer $it") }
    }

    private suspend fun post(path: String, body: JSONObject, auth: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
                .url(base + path)
                .post(body.toString().toRequestBody(jsonType))
            builder.addHeader("Accept", "application/json")
            builder.addHeader("X-Device-Id", deviceId())
            // When auth is false, no Authorization header is sent, even if a token is stored.
            if (auth) token()?.let { builder.addHeader("Authorization", "Bearer $it") }
            client.newCall(builder.build()).execute().use { response ->
                val raw = response.body?.string() ?: ""
                // Any non-2xx status throws, because ensureSessionValid never returns.
                if (!response.isSuccessful) ensureSessionValid(response.code, raw)
                // An empty 2xx body becomes an empty JSONObject. Non-JSON text makes the
                // JSONObject constructor throw.
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            }
        }

    private suspend fun get(path: String): JSONObject =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder().url(base + path).get()
            headers(builder)
            client.newCall(builder.build()).execute().use { response ->
                val raw = response.body?.string() ?: ""
                if (!response.isSuccessful) ensureSessionValid(response.code, raw)
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            }
        }

    private suspend fun put(path: String, body: JSONObject, auth: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
                .url(base + path)
                .put(body.toString().toRequestBody(jsonType))
            builder.addHeader("Accept", "application/json")
            builder.addHeader("X-Device-Id", deviceId())
            if (auth) token()?.let { builder.addHeader("Authorization", "Bearer $it") }
            client.newCall(builder.build()).execute().use { response ->
                val raw = response.body?.string() ?: ""
                if (!response.isSuccessful) ensureSessionValid(response.code, raw)
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            }
        }

    private suspend fun delete(path: String): JSONObject =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder().url(base + path).delete()
            builder.addHeader("Accept", "application/json")
            builder.addHeader("X-Device-Id", deviceId())
            token()?.let { builder.addHeader("Authorization", "Bearer $it") }
            client.newCall(builder.build()).execute().use { response ->
                val raw = response.body?.string() ?: ""
                if (!response.isSuccessful) ensureSessionValid(response.code, raw)
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            }
        }

    /** Coba tiap endpoint berurutan; 404/405 dan galat biasa lanjut ke endpoint berikutnya. */
    private suspend fun getFirst(vararg paths: String): JSONObject {
        var last: Exception? = null
        for (path in paths) {
            try {
                return get(path)
            } catch (e: SessionExpiredException) {
                throw e
            } catch (e: HttpStatusException) {
                // Any status other than 404 or 405 is a real server answer, so it is rethrown
                // without trying further paths.
                if (e.code != 404 && e.code != 405) throw e
                last = e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                last = e
            }
        }
        // If there are no paths, this throws IllegalStateException. Otherwise it rethrows the last
        // path's error.
        throw last ?: IllegalStateException("Tidak ada endpoint yang cocok")
    }

}
