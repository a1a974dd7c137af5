/*
 * Keeps attendance captures in a local queue and uploads them in batches, sorting each item by the
 * server's per-item result. capture stamps a random client id and zero attempts before storing.
 * syncNow sends the first maxBatch queued items, matches replies back by client id, and rewrites
 * the store with kept items followed by everything outside the batch. A failed request or an
 * unparseable reply leaves the store as it was and only reports the outcome.
 */
package com.norremex.app.api

import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

class AttendanceQueueManager(
    private val context: Context,
    private val api: ApiClient,
) {
    private val store = AttendanceQueueStore(context)

    fun pendingCount(): Int = store.pendingCount()

    fun pending(): List<PendingAttendance> = store.all()

    /**
     * Overwrites the whole queue with the given list.
     */
    fun replaceForPrune(items: List<PendingAttendance>) = store.replace(items)

    fun capture(
        type: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double,
        isMockLocation: Boolean,
        faceDetected: Boolean,
        livenessPassed: Boolean,
        faceScore: Int?,
        faceVerifySource: String?,
        clientTimestamp: Long = System.currentTimeMillis(),
        note: String? = null,
    ): PendingAttendance {
        // clientId is the key that sync results are matched on; queuedAt records the enqueue time,
        // separate from clientTimestamp.
        val item = PendingAttendance(
            clientId = UUID.randomUUID().toString(),
            type = type,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            isMockLocation = isMockLocation,
            faceDetected = faceDetected,
            livenessPassed = livenessPassed,
            faceScore = faceScore,
            faceVerifySource = faceVerifySource,
            clientTimestamp = clientTimestamp,
            queuedAt = System.currentTimeMillis(),
            attempts = 0,
            note = note,
        )
        store.add(item)
        return item
    }

    suspend fun syncNow(maxBatch: Int = 50): SyncOutcome {
        val queue = store.all()
        if (queue.isEmpty()) {
            return SyncOutcome(attempted = 0, sent = 0, duplicates = 0, rejected = 0, remaining = 0, offline = false)
        }
        val batch = queue.take(maxBatch)
        val body = try {
            api.syncAttendance(batch)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The queue is untouched here; remaining is re-read so that captures added during the
            // request are counted.
            return SyncOutcome(
                attempted = batch.size,
                sent = 0,
                duplicates = 0,
                rejected = 0,
                remaining = store.pendingCount(),
                offline = true,
                lastMessage = error.message,
            )
        }
        val results = try {
            parseSyncResults(body)
        } catch (error: Exception) {
            // An unreadable reply is not treated as offline, and the queue again stays as it was.
            return SyncOutcome(
                attempted = batch.size,
                sent = 0,
                duplicates = 0,
                rejected = 0,
                remaining = store.pendingCount(),
                offline = false,
                lastMessage = error.message,
            )
        }
        val byId = results.associateBy { it.clientId }
        val retained = mutableListOf<PendingAttendance>()
        var sent = 0
        var duplicates = 0
        var rejected = 0
        var outOfRange = 0
        var lastMessage: String? = null
        for (item in batch) {
            val result = byId[item.clientId]
            when {
                // An item with no matching result is kept with one more attempt, and this case has
                // no attempt limit.
                result == null -> {
                    retained += item.copy(attempts = item.attempts + 1)
                }
                result.ok -> {
                    if (result.duplicate) duplicates += 1 else sent += 1
                    if (result.message != null) lastMessage = result.message
                }
                // Out-of-range items are counted and dropped without a retry.
                result.rejectedOutOfRange -> {
                    outOfRange += 1
                    lastMessage = result.message
                }
                // A rejected item is kept for one more try before it is dropped.
                item.attempts < 1 -> {
                    // The server's message replaces the note when present; a first rejection goes
                    // from attempts 0 to 1.
                    retained += item.copy(attempts = item.attempts + 1, note = result.message ?: item.note)
                }
                else -> {
                    rejected += 1
                    lastMessage = result.message
                }
            }
        }
        // Items beyond the batch, and those captured while the batch was sent, follow the batch's
        // kept items. For example, with 120 queued and maxBatch 50, the last 70 are untouched.
        retained += store.all().filter { pending -> batch.none { it.clientId == pending.clientId } }
        store.replace(retained)
        return SyncOutcome(
            attempted = batch.size,
            sent = sent,
            duplicates = duplicates,
            rejected = rejected,
            remaining = store.pendingCount(),
            offline = false,
            lastMessage = lastMessage,
            outOfRange = outOfRange,
        )
    }

    private fun parseSyncResults(json: JSONObject): List<SyncItemResult> {
        // Results may sit under a data object or at the top level. A missing results array gives
        // an empty list, so every batch item is then kept as unanswered.
        val data = json.optJSONObject("data") ?: json
        val arr = data.optJSONArray("results") ?: return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped.
                val item = arr.optJSONObject(i) ?: continue
                add(parseSyncResult(item))
            }
        }
    }

    /**
     * remaining is read from the store after the rewrite; outOfRange counts items dropped as out
     * of range, separately from rejected.
     */
    data class SyncOutcome(
        val attempted: Int,
        val sent: Int,
        val duplicates: Int,
        val rejected: Int,
        val remaining: Int,
        val offline: Boolean,
        val lastMessage: String? = null,
        val outOfRange: Int = 0,
    )
}
