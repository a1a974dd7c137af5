/*
 * Keeps a capped queue of pending attendance records in private SharedPreferences as a single JSON
 * array string. Each read parses the whole array and sorts it by clientTimestamp. Each write
 * rebuilds the full array and commits it, so add and remove read the list, change it and store it
 * back.
 */
package com.norremex.app.api

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class AttendanceQueueStore(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun all(): List<PendingAttendance> {
        val raw = prefs.getString(KEY_QUEUE, null) ?: return emptyList()
        // A missing or unparseable value yields an empty queue, and entries that are not objects
        // are skipped.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val entry = array.optJSONObject(i) ?: continue
                add(entry.toPendingAttendance())
            }
        }.sortedBy { it.clientTimestamp }
    }

    fun size(): Int = all().size

    fun add(item: PendingAttendance): Boolean {
        val next = all().toMutableList()
        // Queue is full: drop the oldest entry to make room
        if (next.size >= MAX_ITEMS) next.removeAt(0)
        // The new item is appended unsorted, but the next all() re-sorts it.
        next += item
        return persist(next)
    }

    fun replace(items: List<PendingAttendance>): Boolean {
        // Trimming keeps the last 60 in the caller's order, before the list is sorted by time.
        val trimmed = if (items.size > MAX_ITEMS) items.takeLast(MAX_ITEMS) else items
        return persist(trimmed.sortedBy { it.clientTimestamp })
    }

    /**
     * Every entry with a matching clientId is removed, including duplicates.
     */
    fun remove(clientId: String): Boolean = persist(all().filterNot { it.clientId == clientId })

    fun clear() {
        prefs.edit().remove(KEY_QUEUE).apply()
    }

    fun pendingCount(): Int = size()

    private fun persist(items: List<PendingAttendance>): Boolean {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        // commit() writes synchronously and its result tells callers whether the write succeeded.
        return prefs.edit()
            .putString(KEY_QUEUE, array.toString())
            .commit()
    }

    private fun PendingAttendance.toJson(): JSONObject = JSONObject().apply {
        put("clientId", clientId)
        put("type", type)
        put("latitude", latitude)
        put("longitude", longitude)
        put("accuracyMeters", accuracyMeters)
        put("isMockLocation", isMockLocation)
        put("faceDetected", faceDetected)
        put("livenessPassed", livenessPassed)
        // Null optional fields are left out of the JSON rather than stored as null.
        faceScore?.let { put("faceScore", it) }
        faceVerifySource?.let { put("faceVerifySource", it) }
        put("clientTimestamp", clientTimestamp)
        put("queuedAt", queuedAt)
        put("attempts", attempts)
        note?.let { put("note", it) }
    }

    /**
     * isNull is also true for absent keys, so those fields read back as null; missing timestamps
     * default to the time of reading.
     */
    private fun JSONObject.toPendingAttendance(): PendingAttendance = PendingAttendance(
        clientId = optString("clientId", ""),
        type = optString("type", "CHECK_IN"),
        latitude = optDouble("latitude", 0.0),
        longitude = optDouble("longitude", 0.0),
        accuracyMeters = optDouble("accuracyMeters", 0.0),
        isMockLocation = optBoolean("isMockLocation", false),
        faceDetected = optBoolean("faceDetected", true),
        livenessPassed = optBoolean("livenessPassed", true),
        faceScore = if (isNull("faceScore")) null else optInt("faceScore"),
        faceVerifySource = if (isNull("faceVerifySource")) null else optString("faceVerifySource"),
        clientTimestamp = optLong("clientTimestamp", System.currentTimeMillis()),
        queuedAt = optLong("queuedAt", System.currentTimeMillis()),
        attempts = optInt("attempts", 0),
        note = if (isNull("note")) null else optString("note")
    )

    companion object {
        const val PREFS_NAME = "absensi_prefs"
        const val KEY_QUEUE = "attendance_queue_v1"
        const val MAX_ITEMS = 60
    }
}
