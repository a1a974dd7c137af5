package com.norremex.app.api

import android.content.Context
import android.content.SharedPreferences
import com.norremex.app.ui.theme.BrandingPalette
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(
    private val appContext: Context,
    private val prefs: SharedPreferences,
    private val client: OkHttpClient
) {

    companion object

    private fun extractError(raw: String, code: Int): String = try {
        val o = JSONObject(raw)
        // Prefers "message", then "error", then "HTTP <code>"; a body that isn't JSON at all gets
        // the generic failure text instead.
        o.optString("message").ifBlank { o.optString("error") }.ifBlank { "HTTP $code" }
    } catch (e: Exception) {
        "Permintaan gagal (HTTP $code)"
    }

    private fun unwrap(o: JSONObject): JSONObject =
        if (o.optJSONObject("data") != null) o.optJSONObject("data")!! else o

    /**
     * Tries the key at top level, then inside a "data" object, then "data" itself as an array;
     * never null, an empty array when none match.
     */
    private fun unwrapArr(o: JSONObject, key: String): JSONArray {
        o.optJSONArray(key)?.let { return it }
        o.optJSONObject("data")?.optJSONArray(key)?.let { return it }
        o.optJSONArray("data")?.let { return it }
        return JSONArray()
    }

    suspend fun login(employeeCode: String, password: String) {
        val body = JSONObject().apply {
            put("employeeCode", employeeCode)
            put("pin", password)
            put("deviceId", deviceId())
            put("versionCode", 50)
        }
        val o = unwrap(post("/auth/login", body, false))
        val login = parseLogin(o)
        // Checked before saving the session, so a blank token leaves no session stored.
        if (login.token.isBlank()) throw IllegalStateException("Token tidak diterima dari server")
        // Falls back to the code the user typed when the server omits it.
        saveSession(login.token, login.employeeName, login.employeeCode.ifBlank { employeeCode })
        // Warm up config and today's attendance; failures here don't fail the login.
        runCatching {
            prefs.edit().putString("cached_employeeCode", login.employeeCode.ifBlank { employeeCode }).apply()
            val cfg = getConfig()
            runCatching { getTodayAttendance() }
            if (cfg.officeLatitude == 0.0 && cfg.officeLongitude == 0.0) { }
        }
    }

    suspend fun getMe(): MeResponse {
        val o = unwrap(getFirst(arrayOf("/me", "/auth/me", "/profile")))
        saveCache("me", o)
        return parseMe(o)
    }

    suspend fun getConfig(): CompanyConfig {
        val o = unwrap(getFirst(arrayOf("/config", "/settings")))
        saveCache("config", o)
        // Theme errors are swallowed inside, so they never fail this call.
        applyThemeFromConfig(o)
        return parseConfig(o)
    }

    private fun applyThemeFromConfig(o: JSONObject) {
        runCatching {
            val cfg = parseConfig(o)
            cfg.theme?.let {
                BrandingPalette.applyTheme(it)
                BrandingPalette.saveRaw(appContext, o.optJSONObject("theme"))
            }
        }
    }

    private fun cacheKey(name: String) = "cache_$name"

    private fun saveCache(name: String, o: JSONObject) {
        runCatching {
            prefs.edit().putString(cacheKey(name), o.toString()).apply()
        }
    }

    private fun readCache(name: String): JSONObject? =
        prefs.getString(cacheKey(name), null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun cachedConfig(): CompanyConfig? = readCache("config")?.let { parseConfig(it) }

    /**
     * Fallback values apply until a config has been cached, or when the cached JSON no longer
     * parses.
     */
    fun effectiveOfficeConfig(): CompanyConfig = cachedConfig() ?: FallbackConfig.config()

    fun officeConfigIsFallback(): Boolean = cachedConfig() == null

    fun cachedMe(): MeResponse? = readCache("me")?.let { parseMe(it) }

    fun cachedToday(): TodayAttendance? = readCache("today")?.let { parseToday(it) }

    /**
     * The three requests run concurrently; if any one fails, coroutineScope cancels the others and
     * rethrows that failure.
     */
    suspend fun loadAbsenData(): Triple<MeResponse, CompanyConfig, TodayAttendance> = coroutineScope {
        val me = async { getMe() }
        val cfg = async { getConfig() }
        val today = async { getTodayAttendance() }
        Triple(me.await(), cfg.await(), today.await())
    }

}
