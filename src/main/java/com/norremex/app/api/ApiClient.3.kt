package com.norremex.app.api

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class ApiClient {

    private val client = OkHttpClient()

    /**
     * Parallel fetch of the user, the company config and today's attendance.
     * Each leg falls back to the last cached value so a network hiccup never
     * bricks the screen; the config finally falls back to the built-in one.
     */
    suspend fun loadAbsenDataResilient(): AbsenData = coroutineScope {
        val meDef = async { runCatching { fetchMe() }.getOrNull() }
        val cfgDef = async { runCatching { fetchConfig() }.getOrNull() }
        val todayDef = async { runCatching { fetchToday() }.getOrNull() }

        // All three requests are started before the first await, so they run concurrently.
        // runCatching turns any failure of a leg into null.
        val meLive = meDef.await()
        val cfgLive = cfgDef.await()
        val today = todayDef.await()

        val me = meLive ?: cachedMe()
        // The config always resolves, to the live value, then the cached one, then the built-in
        // one.
        val cfg = cfgLive ?: cachedConfig() ?: FallbackConfig.config()
        val todayResolved = today ?: cachedToday()

        // Only the user and config legs count toward fromCache. A cached or missing attendance for
        // today does not set it.
        val fromCache = meLive == null || cfgLive == null
        // The offline hint is shown only when the live config failed, not when only the user
        // lookup failed.
        val hint = if (cfgLive == null) {
            "Jaringan buruk — memakai pengaturan kantor terakhir yang tersimpan."
        } else null

        AbsenData(me, cfg, todayResolved, fromCache, offlineHint = hint)
    }

    suspend fun getTodayAttendance(): TodayAttendance {
        val raw = getFirst(arrayOf("/attendance/today", "/attendance/today-status"))
        val data = unwrap(raw)
        // The unwrapped payload is cached before parsing.
        saveCache("today", data)
        return parseToday(data)
    }

    suspend fun getSchedule(weekStart: String? = null): List<ScheduleDay> {
        // A null or blank weekStart omits the query, leaving the server's default week.
        val q = if (!weekStart.isNullOrBlank()) "?weekStart=$weekStart" else ""
        val raw = get("/schedule$q")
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
            // Converting to Double selects JSONObject's double overload instead of boxing a Float.
            put("accuracyMeters", accuracyMeters.toDouble())
            put("isMockLocation", isMockLocation)
            put("faceDetected", faceDetected)
            put("livenessPassed", livenessPassed)
            // Optional face fields are left out rather than sent as JSON null.
            if (faceScore != null) put("faceScore", faceScore)
            if (faceVerifySource != null) put("faceVerifySource", faceVerifySource)
            put("clientTimestamp", clientTimestamp)
            put("deviceId", deviceId())
        }
        val raw = post("/attendance", body)
        return parseAttendance(unwrap(raw))
    }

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
                put("deviceId", deviceId())
            })
        }
        val body = JSONObject().apply {
            put("items", arr)
            // deviceId is sent on every item and again at the top level of the batch.
            put("deviceId", deviceId())
        }
        val raw = post("/attendance/sync", body)
        return unwrap(raw)
    }

    suspend fun getHistory(limit: Int = 50): List<HistoryItem> {
        val raw = getFirst(
            arrayOf(
                "/attendance/history?limit=$limit",
                "/attendance/history",
                "/history?limit=$limit"
            )
        )
        // An empty array counts as absent, so an empty "items" falls through to "history" and then
        // "data".
        val arr = unwrapArr(raw, "items")
            .let { if (it.length() > 0) it else unwrapArr(raw, "history") }
            .let { if (it.length() > 0) it else unwrapArr(raw, "data") }
        return parseHistory(arr)
    }

    suspend fun listLeaves(): List<LeaveItem> {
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
            // A blank reason is omitted entirely.
            reason?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
            attachmentBase64?.let {
                put("attachmentBase64", it)
                // attachments are always sent as JPEG
                put("attachmentType", "image/jpeg")
            }
        }
        post("/leaves", body)
    }

}
