/*
 * Wraps the attendance and operations backend behind suspend functions that build JSON bodies,
 * send them through one shared OkHttp client and parse the replies. Every request goes through the
 * private post, get, put or delete helpers (or the same steps inline), which add the device id and
 * bearer token, run on the IO dispatcher and turn any non-2xx reply into an exception via
 * ensureSessionValid; getFirst layers endpoint fallback on top of get. The session token, employee
 * identity and cached copies of the profile, config and today's attendance share one
 * SharedPreferences file, so the cached readers return data only once a live fetch has stored it.
 * Login has to succeed before authenticated calls carry a token, and the revoked-session callback
 * fires once until the next login or logout resets its flag.
 */
package com.norremex.app.api

import android.content.Context
import android.provider.Settings
import com.norremex.app.BuildConfig
import com.norremex.app.ui.theme.BrandingPalette
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(context: Context) {

    companion object {
        /**
         * Logical cache names; cacheKey prefixes them, so the stored preference keys are
         * cache_config, cache_me and cache_today.
         */
        private const val KEY_CONFIG = "config"
        private const val KEY_ME = "me"
        private const val KEY_TODAY = "today"
    }

    private val appContext = context.applicationContext
    /**
     * Holds both the session (token, name, code) and the JSON caches, so logout clears the
     * identity keys but leaves the cached JSON in place.
     */
    private val prefs = appContext.getSharedPreferences("absensi_prefs", Context.MODE_PRIVATE)

    /**
     * A single client is reused by every call so connections are pooled; callTimeout caps the
     * whole call at 30 seconds even when connect, read and write each stay under their own limits.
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
     * Trailing slashes are removed because every path below starts with "/", so a base ending in
     * "/" would otherwise produce "//".
     */
    private val base = BuildConfig.API_BASE_URL.trimEnd('/')
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val formType = "application/x-www-form-urlencoded".toMediaType()

    /** Callback saat server menolak token. Dipanggil sekali per sesi (flag sessionFlagged). */
    var onSessionExpired: ((String) -> Unit)? = null
    /**
     * Volatile because it is set from request coroutines on the IO dispatcher and reset from login
     * or logout on the caller's thread; while true, later rejections still throw but no longer
     * invoke onSessionExpired.
     */
    @Volatile private var sessionFlagged = false

    /** Konversi HTTP non-2xx; lempar SessionExpiredException bila token dicabut server. */
    private fun ensureSessionValid(code: Int, raw: String): Nothing {
        // The message is extracted first so it can both decide whether the session is revoked and
        // become the exception text.
        val msg = extractError(raw, code)
        // A 401 counts as revoked whenever a token is stored; a 403 counts only if the lowercased
        // message contains one of the three keywords. Example: 403 with "Akun dinonaktifkan" and a
        // token gives SessionExpiredException, while 403 "Forbidden" gives
        // HttpStatusException(403). Without a stored token neither code counts.
        val revoked = (code == 401 || code == 403) && !token().isNullOrBlank() &&
            (code == 401 ||
                msg.lowercase().let { it.contains("dicabut") || it.contains("dihapus") || it.contains("dinonaktifkan") })
        if (revoked) {
            if (!sessionFlagged) {
                sessionFlagged = true
                onSessionExpired?.invoke(msg)
            }
            // Thrown even after the flag is already set, so every caller still sees the failure;
            // only the callback is limited to once.
            throw SessionExpiredException(msg)
        }
        // Return type Nothing means every non-2xx path ends here with an exception, which is why
        // callers can fall through to JSON parsing right after the check.
        throw HttpStatusException(code, msg)
    }

    /**
     * Created on first access and bound to this client, so the queue manager shares its session,
     * prefs and HTTP stack.
     */
    val queue: AttendanceQueueManager by lazy { AttendanceQueueManager(appContext, this) }

    /** Pemanasan server: kirim request ringan ke /health tanpa menunggu hasilnya. */
    fun warmUp() {
        // Guards building and enqueueing the request; a malformed base URL makes
        // Request.Builder.url throw, and that is swallowed here.
        runCatching {
            // enqueue runs on OkHttp's own dispatcher threads, so this returns at once and needs
            // no coroutine.
            client.newCall(Request.Builder().url("$base/health").get().build())
                .enqueue(object : okhttp3.Callback {
                    // Network failures are ignored on purpose; this request only exists to open a
                    // connection and wake the server.
                    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) { }
                    // The response is closed so its connection goes back to the pool instead of
                    // leaking.
                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) { response.close() }
                })
        }
    }

    /**
     * A blank token counts as logged out, matching the token check in ensureSessionValid.
     */
    fun isLoggedIn(): Boolean = !token().isNullOrBlank()
    fun token(): String? = prefs.getString("token", null)
    /**
     * The default name applies both when the key is absent and, through the elvis, when getString
     * returns null.
     */
    fun employeeName(): String = prefs.getString("employeeName", "Karyawan") ?: "Karyawan"
    fun employeeCode(): String = prefs.getString("employeeCode", "") ?: ""

    fun logout() {
        // Resetting the flag lets the next revoked session fire onSessionExpired again.
        sessionFlagged = false
        // apply writes asynchronously, but the in-memory prefs update at once, so token() returns
        // null immediately afterwards.
        prefs.edit()
            .remove("token")
            .remove("employeeName")
            .remove("employeeCode")
            .remove("cached_employeeCode")
            .apply()
    }

    private fun saveSession(token: String, name: String, code: String) {
        // A new session gets a fresh once-only notification.
        sessionFlagged = false
        prefs.edit()
            .putString("token", token)
            .putString("employeeName", name)
            .putString("employeeCode", code)
            .apply()
    }

    /**
     * Falls back to "unknown" when ANDROID_ID is unavailable, so X-Device-Id and deviceId body
     * fields are never null.
     */
    private fun deviceId(): String =
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    private fun headers(builder: Request.Builder) {
        builder.addHeader("Accept", "application/json")
        builder.addHeader("X-Device-Id", deviceId())
        // Anonymous calls simply omit Authorization; no exception is raised when no token exists.
        token()?.let { builder.addHeader("Authorization", "Bearer $it") }
    }

    /**
     * auth=false lets login send its request without a stale token from an earlier session.
     */
    private suspend fun post(path: String, body: JSONObject, auth: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
                .url(base + path)
                .post(body.toString().toRequestBody(jsonType))
            builder.addHeader("Accept", "application/json")
            builder.addHeader("X-Device-Id", deviceId())
            if (auth) token()?.let { builder.addHeader("Authorization", "Bearer $it") }
            // use closes the response after the body is read, returning the connection to the pool
            // even when ensureSessionValid throws.
            client.newCall(builder.build()).execute().use { response ->
                val raw = response.body?.string() ?: ""
                if (!response.isSuccessful) ensureSessionValid(response.code, raw)
                // An empty 2xx body (for example a bare 204) becomes an empty object instead of a
                // parse error; a non-JSON body still throws JSONException.
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            }
        }

    /**
     * Same flow as post but without a body, and it always sends the token through headers().
     */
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

    /**
     * Mirrors post with the PUT verb, including the optional omission of Authorization.
     */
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

    /**
     * DELETE with the token always attached; a blank success body yields an empty object.
     */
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
    private suspend fun getFirst(paths: Array<String>): JSONObject {
        // Remembers the most recent skippable failure so the caller gets a real cause when every
        // path fails.
        var last: Exception? = null
        for (path in paths) {
            try {
                // The first path that answers with 2xx wins and the remaining ones are never
                // requested.
                return get(path)
            } catch (e: SessionExpiredException) {
                // A revoked session stops the loop at once; trying more paths would repeat the
                // same rejection.
                throw e
            } catch (e: HttpStatusException) {
                // Only 404 and 405 mean "wrong endpoint"; any other status such as 500 or a plain
                // 401 is thrown immediately. Example: ["/me", "/auth/me"] where /me gives 404 and
                // /auth/me gives 200 returns the /auth/me body.
                if (e.code != 404 && e.code != 405) throw e
                last = e
            } catch (e: CancellationException) {
                // Coroutine cancellation extends this Java type and is rethrown before the general
                // Exception catch so cancelling the caller is not mistaken for an endpoint
                // failure.
                throw e
            } catch (e: Exception) {
                // I/O and JSON errors also move on to the next path, so a timeout on one endpoint
                // does not stop the others being tried.
                last = e
            }
        }
        // Reached only when every path failed; an empty paths array is the case that yields the
        // IllegalStateException.
        throw last ?: IllegalStateException("Tidak ada endpoint yang cocok")
    }

    /**
     * Reads "message", then "error", then falls back to "HTTP <code>"; a body that is not a JSON
     * object, such as an HTML 502 page, gives "Permintaan gagal (HTTP 502)".
     */
    private fun extractError(raw: String, code: Int): String = try {
        val o = JSONObject(raw)
        o.optString("message").ifBlank { o.optString("error") }.ifBlank { "HTTP $code" }
    } catch (e: Exception) {
        "Permintaan gagal (HTTP $code)"
    }

    /**
     * Responses may or may not wrap their payload in "data"; when "data" is missing or not an
     * object the root itself is used.
     */
    private fun unwrap(o: JSONObject): JSONObject =
        o.optJSONObject("data") ?: o

    /**
     * Lookup order: top-level key, then data.key, then data as an array, else an empty array.
     * Example: {"data":{"items":[...]}} matches the second step, {"data":[...]} the third.
     */
    private fun unwrapArr(o: JSONObject, key: String): JSONArray {
        o.optJSONArray(key)?.let { return it }
        o.optJSONObject("data")?.optJSONArray(key)?.let { return it }
        o.optJSONArray("data")?.let { return it }
        return JSONArray()
    }

    /**
     * The password is sent under the key "pin", and deviceId plus versionCode travel in the body
     * as well as in headers.
     */
    suspend fun login(employeeCode: String, password: String) {
        val body = JSONObject().apply {
            put("employeeCode", employeeCode)
            put("pin", password)
            put("deviceId", deviceId())
            put("versionCode", BuildConfig.VERSION_CODE)
        }
        // auth=false so any leftover token is not sent; a 401 here still throws
        // HttpStatusException only if a token happens to be stored.
        val o = unwrap(post("/auth/login", body, false))
        val login = parseLogin(o)
        // A successful HTTP reply without a token is treated as a failed login, and no session is
        // saved.
        if (login.token.isBlank()) throw IllegalStateException("Token tidak diterima dari server")
        // The typed code is used when the server omits employeeCode, so employeeCode() is never
        // blank after login.
        saveSession(login.token, login.employeeName, login.employeeCode.ifBlank { employeeCode })
        // Warm up config and today's attendance; failures here don't fail the login.
        runCatching {
            // Inside one runCatching, a getConfig failure skips the attendance prefetch, while an
            // attendance failure is contained by the inner runCatching.
            prefs.edit().putString("cached_employeeCode", login.employeeCode.ifBlank { employeeCode }).apply()
            getConfig()
            runCatching { getTodayAttendance() }
        }
    }

    suspend fun getMe(): MeResponse {
        // Each successful fetch overwrites the cached copy that cachedMe and
        // loadAbsenDataResilient fall back to.
        val o = unwrap(getFirst(arrayOf("/me", "/auth/me", "/profile")))
        saveCache(KEY_ME, o)
        return parseMe(o)
    }

    suspend fun getConfig(): CompanyConfig {
        // Caching and theming happen only after a 2xx reply, so a failed fetch keeps the previous
        // cache and palette.
        val o = unwrap(getFirst(arrayOf("/config", "/settings")))
        saveCache(KEY_CONFIG, o)
        // Applying the theme here means any caller of getConfig, including login's warm-up,
        // refreshes the branding.
        applyThemeFromConfig(o)
        return parseConfig(o)
    }

    private fun applyThemeFromConfig(o: JSONObject) {
        // Theme errors are swallowed so a bad theme block never makes getConfig itself fail.
        runCatching {
            val cfg = parseConfig(o)
            // The palette is applied and the raw theme saved only when parseConfig yields a theme.
            cfg.theme?.let {
                BrandingPalette.applyTheme(it)
                BrandingPalette.saveRaw(appContext, o.optJSONObject("theme"))
            }
        }
    }

    private fun cacheKey(name: String) = "cache_$name"

    private fun saveCache(name: String, o: JSONObject) {
        runCatching {
            // Cache write failures are ignored; the live value is still returned to the caller.
            prefs.edit().putString(cacheKey(name), o.toString()).apply()
        }
    }

    /**
     * A missing key or stored text that does not parse as JSON both yield null, never an
     * exception.
     */
    private fun readCache(name: String): JSONObject? =
        prefs.getString(cacheKey(name), null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Parses the cache on every call; no parsed copy is kept in memory.
     */
    fun cachedConfig(): CompanyConfig? = readCache(KEY_CONFIG)?.let { parseConfig(it) }

    /**
     * Never returns null: last stored config first, then the built-in one.
     */
    fun effectiveOfficeConfig(): CompanyConfig = cachedConfig() ?: FallbackConfig.config()

    /**
     * Reads the cache again independently of effectiveOfficeConfig, so the two agree only if no
     * config fetch lands between the calls.
     */
    fun officeConfigIsFallback(): Boolean = cachedConfig() == null

    fun cachedMe(): MeResponse? = readCache(KEY_ME)?.let { parseMe(it) }

    fun cachedToday(): TodayAttendance? = readCache(KEY_TODAY)?.let { parseToday(it) }

    /**
     * Strict variant: inside coroutineScope the first leg that throws cancels the other two and
     * the exception reaches the caller.
     */
    suspend fun loadAbsenData(): Triple<MeResponse, CompanyConfig, TodayAttendance> = coroutineScope {
        val me = async { getMe() }
        val cfg = async { getConfig() }
        val today = async { getTodayAttendance() }
        Triple(me.await(), cfg.await(), today.await())
    }

    /**
     * Parallel fetch of the user, the company config and today's attendance.
     * Each leg falls back to the last cached value so a network hiccup never
     * bricks the screen; the config finally falls back to the built-in one.
     */
    suspend fun loadAbsenDataResilient(): AbsenData = coroutineScope {
        // runCatching turns each leg's failure into null, so one failed request neither cancels
        // nor fails the others.
        val meDef = async { runCatching { getMe() }.getOrNull() }
        val cfgDef = async { runCatching { getConfig() }.getOrNull() }
        val todayDef = async { runCatching { getTodayAttendance() }.getOrNull() }

        val meLive = meDef.await()
        val cfgLive = cfgDef.await()
        val today = todayDef.await()

        val me = meLive ?: cachedMe()
        // The config is never null in the result; it falls back through the cache to the built-in
        // config.
        val cfg = cfgLive ?: cachedConfig() ?: FallbackConfig.config()
        val todayResolved = today ?: cachedToday()

        // Only the profile and config count toward the offline flag; a cached or missing today
        // value does not. Example: live me and config with failed attendance gives offline=false
        // and no message.
        val fromCache = meLive == null || cfgLive == null
        // The hint is shown only when the config was not fetched live, even if the profile was.
        val hint = if (cfgLive == null) {
            "Jaringan buruk — memakai pengaturan kantor terakhir yang tersimpan."
        } else null

        // fromCache fills the offline field, and the hint, which may be null, fills message.
        AbsenData(me, cfg, todayResolved, fromCache, message = hint)
    }

    suspend fun getTodayAttendance(): TodayAttendance {
        // The unwrapped payload is cached, so cachedToday parses exactly the shape that parseToday
        // receives here.
        val raw = getFirst(arrayOf("/attendance/today", "/attendance/today-status"))
        val data = unwrap(raw)
        saveCache(KEY_TODAY, data)
        return parseToday(data)
    }

    suspend fun getSchedule(weekStart: String? = null): List<ScheduleDay> {
        // A null or blank weekStart omits the query so the server picks its default week.
        val q = if (!weekStart.isNullOrBlank()) "?weekStart=$weekStart" else ""
        val raw = get("/schedule$q")
        // Days may be at the top level, under data.days, or be data itself.
        val arr = unwrapArr(raw, "days")
        return parseSchedule(arr)
    }

    suspend fun submitAttendance(
        type: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float,
        isMockLocation: Boolean,
        faceDetected: Boolean,
        livenessPassed: Boolean,
        clientTimestamp: Long,
        faceScore: Int? = null,
        faceVerifySource: String? = null
    ): AttendanceResponse {
        val body = JSONObject().apply {
            put("type", type)
            put("latitude", latitude)
            put("longitude", longitude)
            // Converted so the number is stored as a double like latitude and longitude.
            put("accuracyMeters", accuracyMeters.toDouble())
            put("isMockLocation", isMockLocation)
            put("faceDetected", faceDetected)
            put("livenessPassed", livenessPassed)
            // Optional face fields are left out entirely instead of being sent as null.
            if (faceScore != null) put("faceScore", faceScore)
            if (faceVerifySource != null) put("faceVerifySource", faceVerifySource)
            put("clientTimestamp", clientTimestamp)
            put("deviceId", deviceId())
        }
        // Always authenticated; the reply is unwrapped before parsing.
        val raw = post("/attendance", body)
        return parseAttendance(unwrap(raw))
    }

    /**
     * Sends pending records in one batch; each carries its clientId and the raw unwrapped reply is
     * returned for the caller to read.
     */
    suspend fun syncAttendance(items: List<PendingAttendance>): JSONObject {
        val arr = JSONArray()
        items.forEach { p ->
            arr.put(JSONObject().apply {
                put("clientId", p.clientId)
                put("type", p.type)
                put("latitude", p.latitude)
                put("longitude", p.longitude)
                put("accuracyMeters", p.accuracyMeters)
                put("isMockLocation", p.isMockLocation)
                put("faceDetected", p.faceDetected)
                put("livenessPassed", p.livenessPassed)
                if (p.faceScore != null) put("faceScore", p.faceScore)
                if (p.faceVerifySource != null) put("faceVerifySource", p.faceVerifySource)
                put("clientTimestamp", p.clientTimestamp)
                // The device id is repeated on each item as well as at the top of the body.
                put("deviceId", deviceId())
            })
        }
        val body = JSONObject().apply {
            put("items", arr)
            put("deviceId", deviceId())
        }
        val raw = post("/attendance/sync", body)
        return unwrap(raw)
    }

    suspend fun getHistory(limit: Int = 50): List<HistoryItem> {
        // Tries the limited history endpoint, then the same endpoint without limit, then /history
        // with limit, stopping at the first that does not answer 404 or 405.
        val raw = getFirst(
            arrayOf(
                "/attendance/history?limit=$limit",
                "/attendance/history",
                "/history?limit=$limit"
            )
        )
        // Items, then history, then data are tried, each through unwrapArr's full lookup; an empty
        // array everywhere yields an empty list.
        val arr = unwrapArr(raw, "items")
            .let { if (it.length() > 0) it else unwrapArr(raw, "history") }
            .let { if (it.length() > 0) it else unwrapArr(raw, "data") }
        return parseHistory(arr)
    }

    suspend fun listLeaves(): List<LeaveItem> {
        // Falls back across three endpoint spellings, then two array keys.
        val raw = getFirst(arrayOf("/leaves", "/leave", "/leaves/list"))
        val arr = unwrapArr(raw, "items")
            .let { if (it.length() > 0) it else unwrapArr(raw, "leaves") }
        return parseLeaves(arr)
    }

    suspend fun createLeave(
        category: String,
        startDate: String,
        endDate: String,
        reason: String?,
        attachmentBase64: String? = null
    ) {
        val body = JSONObject().apply {
            put("category", category)
            put("startDate", startDate)
            put("endDate", endDate)
            // Blank reasons are left out rather than sent as empty strings.
            reason?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
            attachmentBase64?.let {
                put("attachmentBase64", it)
                // attachments are always sent as JPEG
                put("attachmentType", "image/jpeg")
            }
        }
        // The response body is ignored; success is signalled only by the absence of an exception.
        post("/leaves", body)
    }

    /**
     * GET /face/enrollment → { enrolled, sampleCount, hasBasePhoto, outdated }.
     * Foto dasar (base64) diambil terpisah lewat getFacePhoto().
     */
    suspend fun getFaceEnrollment(): FaceEnrollmentStatus {
        // Missing flags read as false and a missing sampleCount as 0.
        val raw = getFirst(arrayOf("/face/enrollment"))
        val root = unwrap(raw)
        return FaceEnrollmentStatus(
            enrolled = root.bool("enrolled"),
            sampleCount = root.intOrNull("sampleCount") ?: 0,
            hasBasePhoto = root.bool("hasBasePhoto"),
            outdated = root.bool("outdated"),
        )
    }

    /**
     * POST /face/enrollment
     * { samples: [base64...], basePhotoBase64? }
     */
    suspend fun submitFaceEnrollment(samples: List<String>, basePhotoBase64: String?) {
        val arr = JSONArray()
        // Samples keep their list order in the JSON array.
        samples.forEach { arr.put(it) }
        val body = JSONObject().apply {
            put("samples", arr)
            // The base photo is optional and omitted when null.
            if (basePhotoBase64 != null) put("basePhotoBase64", basePhotoBase64)
        }
        post("/face/enrollment", body)
    }

    /** DELETE /face/enrollment — hapus pendaftaran wajah. */
    suspend fun deleteFaceEnrollment() {
        // The request is built before switching to IO and needs no reply body on success; failures
        // still throw through ensureSessionValid.
        val builder = Request.Builder().url(base + "/face/enrollment").delete()
        headers(builder)
        withContext(Dispatchers.IO) {
            client.newCall(builder.build()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) ensureSessionValid(response.code, raw)
            }
        }
    }

    /**
     * GET /face/photo → { hasPhoto, basePhotoBase64, ... }.
     * Mengembalikan null bila belum ada atau permintaan gagal.
     */
    suspend fun getFacePhoto(): String? = try {
        // Any failure, including HTTP errors, yields null.
        val root = unwrap(get("/face/photo"))
        // Returns null both when hasPhoto is false and when the photo string is missing or blank.
        if (!root.bool("hasPhoto")) null else root.str("basePhotoBase64")?.takeIf { it.isNotBlank() }
    } catch (_: Exception) {
        null
    }

    /**
     * PUT /me/photo — kirim foto profil akun.
     * base64 null dikirim sebagai string kosong.
     */
    suspend fun updateMyPhoto(base64: String?) {
        // Inside apply, put resolves to JSONObject.put; on the next line it resolves to this
        // class's HTTP PUT helper.
        val body = JSONObject().apply { put("photoBase64", base64 ?: "") }
        // Authenticated PUT; the reply is ignored.
        put("/me/photo", body)
    }

    /** PUT /me/password { currentPassword, newPassword } */
    suspend fun changePassword(currentPassword: String, newPassword: String) {
        val body = JSONObject().apply {
            put("currentPassword", currentPassword); put("newPassword", newPassword)
        }
        // A wrong current password surfaces as HttpStatusException with the server's message.
        put("/me/password", body)
    }

    /** GET /me/password-status → { isDefault, passwordChanged } */
    suspend fun getPasswordStatus(): PasswordStatus {
        val raw = getFirst(arrayOf("/me/password-status"))
        val root = unwrap(raw)
        // Both flags default to false when missing.
        return PasswordStatus(
            isDefault = root.bool("isDefault"),
            passwordChanged = root.bool("passwordChanged"),
        )
    }

    /**
     * POST /face/verify
     * body: { probe: base64, threshold }
     */
    suspend fun verifyFace(probe: String, threshold: Int = 40): FaceVerifyResult {
        val body = JSONObject().apply {
            // Default threshold 40 is sent unless the caller overrides it.
            put("probe", probe); put("threshold", threshold)
        }
        val root = unwrap(post("/face/verify", body))
        // Every numeric field defaults to 0 and every flag to false when absent, so a sparse reply
        // reads as no match.
        return FaceVerifyResult(
            match = root.bool("match"),
            score = root.intOrNull("score") ?: 0,
            nearMatch = root.bool("nearMatch"),
            effectiveThreshold = root.intOrNull("effectiveThreshold") ?: 0,
            sampleCount = root.intOrNull("sampleCount") ?: 0,
            message = root.str("message"),
        )
    }

    // ── Pengajuan Lembur ─────────────────────────────────────────────────────

    /** GET /overtime → { items: [...] } atau { overtimes: [...] }. */
    suspend fun listOvertimes(): List<OvertimeItem> {
        val raw = getFirst(arrayOf("/overtime", "/overtimes", "/overtime/list"))
        // An empty items array falls through to the overtimes key.
        val rows = unwrapArr(raw, "items").takeUnless { it.length() <= 0 }
            ?: unwrapArr(raw, "overtimes")
        return parseOvertimes(rows)
    }

    /** POST /overtime { date, startTime, endTime, reason? } → durationMinutes. */
    suspend fun createOvertime(date: String, startTime: String, endTime: String, reason: String?): Int {
        val body = JSONObject().apply {
            put("date", date)
            put("startTime", startTime)
            put("endTime", endTime)
            // A null or blank reason is omitted.
            if (!reason.isNullOrBlank()) put("reason", reason)
        }
        val data = unwrap(post("/overtime", body))
        // Returns 0 when the server omits durationMinutes.
        return data.intOrNull("durationMinutes") ?: 0
    }

    /** GET /app/latest → info pembaruan, atau null bila tidak ada pembaruan / apkUrl kosong. */
    suspend fun checkAppUpdate(): ServerUpdateInfo? {
        // The first path passes the installed version code; servers without query support can
        // answer 404 or 405 so the bare path is tried.
        val raw = getFirst(arrayOf("/app/latest?versionCode=${BuildConfig.VERSION_CODE}&platform=android", "/app/latest"))
        val root = unwrap(raw)
        // Returns null unless an update is flagged and an apkUrl is present and non-blank.
        if (!root.bool("updateAvailable")) return null
        val apkUrl = root.str("apkUrl")?.takeIf { it.isNotBlank() } ?: return null
        // Missing version name falls back to "terbaru" and a missing version code to 0.
        return ServerUpdateInfo(
            true,
            root.str("latestVersionName") ?: "terbaru",
            root.intOrNull("latestVersionCode") ?: 0,
            apkUrl,
            root.bool("mandatory"),
            root.str("notes"),
        )
    }

    /** GET /notifications → { items: [...] } atau { notifications: [...] }. */
    suspend fun getNotifications(): List<ServerNotification> {
        val raw = getFirst(arrayOf("/notifications"))
        // Notifications may come under items or notifications.
        val rows = unwrapArr(raw, "items").takeUnless { it.length() <= 0 }
            ?: unwrapArr(raw, "notifications")
        return parseNotifications(rows)
    }

    suspend fun markNotificationRead(id: String) {
        // Failures are ignored, so a mark-as-read that did not reach the server is not reported.
        runCatching { post("/notifications/$id/read", JSONObject()) }
    }

    // Daftarkan token perangkat ini ke backend (POST /device-token).
    suspend fun registerDeviceToken(token: String) {
        val body = JSONObject().apply {
            put("token", token)
            put("platform", "android")
        }
        // Registration is best-effort; errors never reach the caller.
        runCatching { post("/device-token", body) }
    }

    // ============================================================
    //  Kasir POS
    // ============================================================

    // Daftar produk utk katalog kasir.
    suspend fun listProducts(): List<OpsProduct> {
        // Uses getFirst so a 404 or 405 is rethrown as the final error instead of stopping inside
        // the loop.
        val raw = getFirst(arrayOf("/ops/products"))
        val arr = unwrapArr(raw, "items").let { if (it.length() > 0) it else unwrapArr(raw, "products") }
        return parseOpsProducts(arr)
    }

    // ============================================================
    //  ADMIN katalog produk
    // ============================================================

    // Daftar produk utk admin.
    suspend fun listAdminProducts(): List<OpsProduct> {
        // Direct get with no endpoint fallback, unlike listProducts.
        val raw = get("/ops/catalog")
        val arr = unwrapArr(raw, "items").let { if (it.length() > 0) it else unwrapArr(raw, "products") }
        return parseOpsProducts(arr)
    }

    // Tambah produk baru. Kembalikan id produk yg dibuat.
    suspend fun createProduct(fields: ProductInput): String {
        val res = post("/ops/catalog", productBody(fields))
        // optString yields an empty string when the reply has no id.
        return unwrap(res).optString("id")
    }

    // Ubah produk (hanya field yg dikirim).
    suspend fun updateProduct(id: String, fields: ProductInput) {
        // partial=true sends only the non-null fields, leaving the others unchanged.
        put("/ops/catalog/$id", productBody(fields, partial = true))
    }

    // Hapus produk.
    suspend fun deleteProduct(id: String) {
        delete("/ops/catalog/$id")
    }

    /**
     * Each null field of ProductInput is omitted, so callers choose what to send by nulling
     * fields.
     */
    private fun productBody(f: ProductInput, partial: Boolean = false): JSONObject =
        JSONObject().apply {
            f.sku?.let { put("sku", it) }
            f.barcode?.let { put("barcode", it) }
            f.name?.let { put("name", it) }
            f.category?.let { put("category", it) }
            f.unit?.let { put("unit", it) }
            f.price?.let { put("price", it) }
            f.cost?.let { put("cost", it) }
            f.stock?.let { put("stock", it) }
            f.minStock?.let { put("minStock", it) }
            f.active?.let { put("active", it) }
            // Produk baru selalu mengirim field name.
            if (!partial && f.name == null) put("name", "")
        }

    // Cari produk by kode. null bila tak ketemu atau gagal.
    suspend fun lookupProduct(code: String): OpsProduct? = try {
        // The code is form-URL-encoded, so characters such as spaces or "&" do not break the
        // query.
        val res = get("/ops/products/lookup?code=" + URLEncoder.encode(code, "UTF-8"))
        // Reads "product" from the raw reply without unwrap; a reply without it gives null.
        res.optJSONObject("product")?.let { parseOpsProduct(it) }
    } catch (e: CancellationException) {
        // Jangan telan sinyal pembatalan (memutus rantai structured concurrency);
        // selain itu kegagalan lookup = tak ketemu.
        throw e
    } catch (e: Exception) {
        // Every other failure, including HTTP errors, means not found.
        null
    }

    // Daftar varian satu produk.
    suspend fun listVariants(productId: String): List<ProductVariant> {
        val raw = get("/ops/products/$productId/variants")
        // Variants may come under items or variants.
        val arr = unwrapArr(raw, "items").let { if (it.length() > 0) it else unwrapArr(raw, "variants") }
        return parseVariants(arr)
    }

    // Tambah varian ke produk.
    suspend fun createVariant(productId: String, name: String, price: Double, stock: Int, sku: String?): String {
        val body = JSONObject().apply {
            put("name", name)
            put("price", price)
            put("stock", stock)
            // A blank SKU is left out.
            sku?.takeIf { it.isNotBlank() }?.let { put("sku", it) }
        }
        val res = post("/ops/products/$productId/variants", body)
        // Returns the new variant id, or an empty string if absent.
        return unwrap(res).optString("id")
    }

    suspend fun deleteVariant(id: String) {
        delete("/ops/variants/$id")
    }

    // Daftar pelanggan.
    suspend fun listCustomers(): List<PosCustomer> {
        val raw = get("/ops/customers")
        // Customers may come under items or customers.
        val arr = unwrapArr(raw, "items").let { if (it.length() > 0) it else unwrapArr(raw, "customers") }
        return parseCustomers(arr)
    }

    // ----------------------------------------------------------------------
    // Customers, opname and POS calls (mounted under /ops/*).
    // ----------------------------------------------------------------------

    suspend fun createCustomer(
        name: String,
        phone: String?,
        tier: String,
        discountPercent: Double,
    ): String {
        val body = JSONObject().apply {
            put("name", name)
            // A blank phone is left out.
            phone?.takeIf { it.isNotBlank() }?.let { put("phone", it) }
            put("tier", tier)
            put("discountPercent", discountPercent)
        }
        val res = post("/ops/customers", body)
        // Returns the new customer id, or an empty string if absent.
        return unwrap(res).optString("id")
    }

    // ----- POS settings + held (parked) transactions ---------------------

    suspend fun getPosSettings(): PosSettings {
        val res = get("/ops/pos/settings")
        // Reads "settings" from the raw reply; a missing block is parsed as an empty object.
        return parsePosSettings(res.optJSONObject("settings") ?: JSONObject())
    }

    suspend fun listHolds(): List<PosHold> {
        val res = get("/ops/pos/holds")
        // Falls back to the holds key when items is empty.
        val arr = unwrapArr(res, "items").takeIf { it.length() > 0 } ?: unwrapArr(res, "holds")
        return parseHolds(arr)
    }

    suspend fun createHold(label: String?, payload: JSONObject): String {
        val body = JSONObject().apply {
            put("label", label)
            // The payload object is stored as given, so the caller decides its shape.
            put("payload", payload)
        }
        val res = post("/ops/pos/holds", body)
        return unwrap(res).optString("id")
    }

    suspend fun deleteHold(id: String) {
        delete("/ops/pos/holds/$id")
    }

    // ----- Opname (stock count) ------------------------------------------

    suspend fun listOpnames(mine: Boolean): List<OpnameSession> {
        // mine adds the query that limits results to the caller's own sessions.
        val res = get("/ops/opnames" + if (mine) "?mine=1" else "")
        val arr = unwrapArr(res, "items").takeIf { it.length() > 0 } ?: unwrapArr(res, "opnames")
        return parseOpnames(arr)
    }

    // Simple submit: each line carries a counted stock value.
    suspend fun submitOpname(
        area: String?,
        note: String?,
        items: List<Triple<String, String, Int>>, // productId, productName, counted stock
    ): JSONObject = submitOpname(
        area, note,
        items.map { (id, name, adj) ->
            OpnameDraftInput(productId = id, productName = name, countedStock = adj, useCounted = true)
        },
    )

    // Full submission with in/out/reject quantities; kindFull marks the session as kind FULL.
    suspend fun submitOpname(
        area: String?,
        note: String?,
        items: List<OpnameDraftInput>,
        kindFull: Boolean = false,
    ): JSONObject {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().apply {
                put("productId", it.productId)
                // Blank product names and notes are left out of each line.
                it.productName.takeIf { n -> n.isNotBlank() }?.let { n -> put("productName", n) }
                put("qtyIn", it.qtyIn)
                put("qtyOut", it.qtyOut)
                put("qtyReject", it.qtyReject)
                // countedStock is sent only when useCounted is true; the in, out and reject
                // quantities are always sent.
                if (it.useCounted) put("countedStock", it.countedStock)
                it.note.takeIf { n -> n.isNotBlank() }?.let { n -> put("note", n) }
            })
        }
        val body = JSONObject().apply {
            area?.takeIf { it.isNotBlank() }?.let { put("area", it) }
            note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
            // Without kindFull no kind field is sent.
            if (kindFull) put("kind", "FULL")
            put("items", arr)
        }
        val res = post("/ops/opnames", body)
        return unwrap(res)
    }

    // Opname log, optionally filtered by `date` and, with `mine=true`, to the caller's own rows.
    suspend fun getOpnameLog(date: String? = null, mine: Boolean = false): OpnameLog {
        // Builds the query from the two optional parts. Example: date D with mine=true gives
        // "?date=D&mine=1"; mine alone gives "?mine=1"; neither gives "".
        val q = buildString {
            date?.takeIf { it.isNotBlank() }?.let { append("?date=").append(it) }
            if (mine) append(if (contains("?")) "&mine=1" else "?mine=1")
        }
        val res = get("/ops/opnames/log$q")
        // Rows may come under items or rows.
        val arr = unwrapArr(res, "items").takeIf { it.length() > 0 } ?: unwrapArr(res, "rows")
        val rows = parseOpnameLogRows(arr)
        val totals = res.optJSONObject("totals")
        // The date echoed by the server wins, else the requested one; missing totals read as 0.
        return OpnameLog(
            date = res.str("date") ?: date.orEmpty(),
            items = rows,
            totalIn = totals?.intOrNull("in") ?: 0,
            totalOut = totals?.intOrNull("out") ?: 0,
            totalReject = totals?.intOrNull("reject") ?: 0,
        )
    }

    // Returns the session paired with its item lines. The session is read from
    // the nested "opname" object when present, otherwise from the body itself.
    suspend fun getOpnameDetail(id: String): Pair<OpnameSession, List<OpnameItem>> {
        val res = unwrap(get("/ops/opnames/$id"))
        val session = parseOpnameSession(res.optJSONObject("opname") ?: res)
        // Items are read through unwrapArr on the already unwrapped payload.
        val items = parseOpnameItems(unwrapArr(res, "items"))
        return session to items
    }

    suspend fun reviewOpname(id: String, decision: String, note: String?) {
        val body = JSONObject().apply {
            put("decision", decision)
            // A blank review note is left out.
            note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
        }
        post("/ops/opnames/$id/review", body)
    }

    suspend fun deleteOpname(id: String) {
        delete("/ops/opnames/$id")
    }

    suspend fun listTrips(mine: Boolean): List<TripItem> {
        // mine selects only the caller's trips.
        val path = if (mine) "/ops/trips?mine=1" else "/ops/trips"
        val root = get(path)
        val arr = unwrapArr(root, "items").let { if (it.length() > 0) it else unwrapArr(root, "trips") }
        return parseTrips(arr)
    }

    /**
     * Blank vehicle and note are omitted; the unwrapped reply is returned.
     */
    suspend fun createTrip(destination: String, vehicle: String?, note: String?): JSONObject =
        unwrap(post("/ops/trips", JSONObject().apply { put("destination", destination); vehicle?.takeIf { it.isNotBlank() }?.let { put("vehicle", it) }; note?.takeIf { it.isNotBlank() }?.let { put("note", it) } }))

    suspend fun updateTripStatus(tripId: String, status: String, note: String?, lat: Double? = null, lng: Double? = null) {
        // lat and lng are each added only when given, so a status event can carry no location.
        post("/ops/trips/$tripId/event", JSONObject().apply { put("status", status); note?.takeIf { it.isNotBlank() }?.let { put("note", it) }; if (lat != null) put("lat", lat); if (lng != null) put("lng", lng) })
    }

    // Location pings are best-effort; request failures are ignored.
    suspend fun sendTripLocation(tripId: String, lat: Double, lng: Double) {
        // Coordinates are sent as given with no local throttling.
        val body = JSONObject().apply { put("lat", lat); put("lng", lng) }
        runCatching {
            post("/ops/trips/$tripId/location", body)
        }
    }

    suspend fun listDeliveryNotes(tripId: String): List<DeliveryNote> {
        val root = get("/ops/trips/$tripId/notes")
        // Notes may come under items or notes.
        val arr = unwrapArr(root, "items").let { if (it.length() > 0) it else unwrapArr(root, "notes") }
        return parseDeliveryNotes(arr)
    }

    suspend fun getDeliveryNote(id: String): Pair<DeliveryNote, List<DeliveryItem>> {
        val root = unwrap(get("/ops/delivery-notes/$id"))
        // When the reply has no note object, a placeholder with the requested id and status
        // "ISSUED" is returned so the items can still be shown.
        val note = root.optJSONObject("note")?.let { parseDeliveryNote(it) } ?: DeliveryNote(id, null, null, null, null, "ISSUED", 0, null, null, null)
        return note to parseDeliveryItems(unwrapArr(root, "items"))
    }

    suspend fun createDeliveryNote(tripId: String, recipientName: String?, address: String?, note: String?, items: List<DeliveryItem>): JSONObject {
        val itemsArr = JSONArray().apply {
            items.forEach { item ->
                put(JSONObject().apply {
                    put("productName", item.productName)
                    // Null productId, sku and unit are omitted per item; productName and qty are
                    // always sent.
                    item.productId?.let { put("productId", it) }
                    item.sku?.let { put("sku", it) }
                    put("qty", item.qty)
                    item.unit?.let { put("unit", it) }
                })
            }
        }
        val body = JSONObject().apply {
            recipientName?.takeIf { it.isNotBlank() }?.let { put("recipientName", it) }
            address?.takeIf { it.isNotBlank() }?.let { put("address", it) }
            note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
            put("items", itemsArr)
        }
        // Returns the unwrapped reply of the created note.
        return unwrap(post("/ops/trips/$tripId/notes", body))
    }

    suspend fun markDeliveryDelivered(id: String) {
        // Sends an empty body; the endpoint path alone carries the action.
        post("/ops/delivery-notes/$id/deliver", JSONObject())
    }

    // ── Point of Sale (sesi kasir) ───────────────────────────────────────────

    suspend fun getPosSession(): PosSession? {
        val root = unwrap(get("/ops/pos/session"))
        // Returns null when no session object is present, which callers can treat as no open
        // session.
        return root.optJSONObject("session")?.let { parsePosSession(it) }
    }

    /**
     * Opens a session with the given opening cash and returns the unwrapped reply.
     */
    suspend fun openPosSession(openingCash: Double): JSONObject =
        unwrap(post("/ops/pos/session/open", JSONObject().apply { put("openingCash", openingCash) }))

    /**
     * Result of loadAbsenDataResilient; offline is true when the profile or config came from cache
     * or fallback.
     */
    data class AbsenData(
        val me: MeResponse?,
        val config: CompanyConfig?,
        val today: TodayAttendance?,
        val offline: Boolean,
        val message: String?
    )

    // ===== POS =====

    /** Close cashier session. */
    suspend fun closePosSession(closingCash: Double, note: String?): JSONObject {
        val body = JSONObject().apply {
            put("closingCash", closingCash)
            // A blank closing note is omitted.
            note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
        }
        return unwrap(post("/ops/pos/session/close", body))
    }

    /** GET /ops/pos/sales — daftar penjualan POS. mine=true menambah "?mine=1"; "items" kosong → pakai "sales". */
    suspend fun listPosSales(mine: Boolean = true): List<PosSale> {
        val path = "/ops/pos/sales" + if (mine) "?mine=1" else ""
        val res = get(path)
        var arr = unwrapArr(res, "items")
        // Empty items falls back to the sales key.
        if (arr.length() <= 0) arr = unwrapArr(res, "sales")
        return parsePosSales(arr)
    }

    /** GET /ops/pos/summary — ringkasan POS. */
    suspend fun posSummary(): PosSummary {
        val res = get("/ops/pos/summary")
        // The summary is unwrapped before parsing.
        return parsePosSummary(unwrap(res))
    }

    /**
     * POST /ops/pos/sales — checkout penjualan POS.
     */
    suspend fun checkoutPos(
        items: List<PosSaleItem>,
        discount: Double,
        paid: Double,
        paymentMethod: String,
        tax: Double = 0.0,
        memberDiscount: Double = 0.0,
        customerId: String? = null,
        note: String? = null,
        cashReceived: Double? = null,
        splitPayments: List<Pair<String, Double>> = emptyList()
    ): JSONObject {
        val itemsArr = JSONArray().apply {
            items.forEach { item ->
                put(JSONObject().apply {
                    // Product and variant ids are optional per line; name, price and qty are
                    // always sent.
                    item.productId?.let { put("productId", it) }
                    item.variantId?.let { put("variantId", it) }
                    put("productName", item.productName)
                    put("price", item.price)
                    put("qty", item.qty)
                })
            }
        }
        val body = JSONObject().apply {
            put("items", itemsArr)
            // Discount, tax, member discount and paid are sent exactly as given; tax and member
            // discount default to 0.
            put("discount", discount)
            put("tax", tax)
            put("memberDiscount", memberDiscount)
            put("paid", paid)
            put("paymentMethod", paymentMethod)
            customerId?.takeIf { it.isNotBlank() }?.let { put("customerId", it) }
            note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
            // cashReceived is sent only when provided.
            cashReceived?.let { put("cashReceived", it) }
            // Split payments are sent only when the list is non-empty, each as a method and amount
            // pair.
            if (splitPayments.isNotEmpty()) {
                val sp = JSONArray().apply {
                    splitPayments.forEach { (method, amount) ->
                        put(JSONObject().apply { put("method", method); put("amount", amount) })
                    }
                }
                put("splitPayments", sp)
            }
        }
        // Returns the unwrapped checkout reply.
        return unwrap(post("/ops/pos/sales", body))
    }

}
