package com.norremex.app.api

import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(
    private val client: OkHttpClient,
) {

    suspend fun listTrips(mine: Boolean): List<TripItem> {
        val path = if (mine) "/ops/trips?mine=1" else "/ops/trips"
        val root = get(path)
        // An "items" array is used only when it has entries. Otherwise the "trips" key is read, so
        // an empty "items" array also falls through.
        val arr = unwrapArr(root, "items").let { if (it.length() > 0) it else unwrapArr(root, "trips") }
        return parseTrips(arr)
    }

    suspend fun createTrip(destination: String, vehicle: String?, note: String?): JSONObject =
        unwrap(post("/ops/trips", JSONObject().apply { put("destination", destination); vehicle?.takeIf { it.isNotBlank() }?.let { put("vehicle", it) }; note?.takeIf { it.isNotBlank() }?.let { put("note", it) } }))

    suspend fun updateTripStatus(tripId: String, status: String, note: String?, lat: Double? = null, lng: Double? = null) {
        // lat and lng are added independently, so one can be sent without the other.
        post("/ops/trips/$tripId/event", JSONObject().apply { put("status", status); note?.takeIf { it.isNotBlank() }?.let { put("note", it) }; if (lat != null) put("lat", lat); if (lng != null) put("lng", lng) })
    }

    // Location pings are best-effort; request failures are ignored.
    suspend fun sendTripLocation(tripId: String, lat: Double, lng: Double) {
        val body = JSONObject().apply { put("lat", lat); put("lng", lng) }
        runCatching {
            post("/ops/trips/$tripId/location", body)
        }
    }

    suspend fun listDeliveryNotes(tripId: String): List<DeliveryNote> {
        val root = get("/ops/trips/$tripId/notes")
        // Same fallback: if "items" has no entries, the "notes" key is read instead.
        val arr = unwrapArr(root, "items").let { if (it.length() > 0) it else unwrapArr(root, "notes") }
        return parseDeliveryNotes(arr)
    }

    suspend fun getDeliveryNote(id: String): Pair<DeliveryNote, List<DeliveryItem>> {
        val root = unwrap(get("/ops/delivery-notes/$id"))
        // With no "note" object in the response, a placeholder with this id, status "ISSUED" and
        // zero count is returned, and items are still parsed.
        val note = root.optJSONObject("note")?.let { parseDeliveryNote(it) } ?: DeliveryNote(id, null, null, null, null, "ISSUED", 0, null, null, null)
        return note to parseDeliveryItems(unwrapArr(root, "items"))
    }

    suspend fun createDeliveryNote(tripId: String, recipientName: String?, address: String?, note: String?, items: List<DeliveryItem>): JSONObject {
        val itemsArr = JSONArray().apply {
            items.forEach { item ->
                put(JSONObject().apply {
                    put("productName", item.productName)
                    // productName and qty are always sent. Null optional fields are omitted rather
                    // than sent as null.
                    item.productId?.let { put("productId", it) }
                    item.sku?.let { put("sku", it) }
                    put("qty", item.qty)
                    item.unit?.let { put("unit", it) }
                })
            }
        }
        val body = JSONObject().apply {
            // Null or blank text fields are left out of the body entirely.
            recipientName?.takeIf { it.isNotBlank() }?.let { put("recipientName", it) }
            address?.takeIf { it.isNotBlank() }?.let { put("address", it) }
            note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
            put("items", itemsArr)
        }
        return unwrap(post("/ops/trips/$tripId/notes", body))
    }

    suspend fun markDeliveryDelivered(id: String) {
        // The body is empty and the response is discarded.
        post("/ops/delivery-notes/$id/deliver", JSONObject())
    }

    // ── Point of Sale (sesi kasir) ───────────────────────────────────────────

    suspend fun getPosSession(): PosSession? {
        val root = unwrap(get("/ops/pos/session"))
        // Returns null when the response has no "session" object.
        return root.optJSONObject("session")?.let { parsePosSession(it) }
    }

    suspend fun openPosSession(openingCash: Double): JSONObject =
        unwrap(post("/ops/pos/session/open", JSONObject().apply { put("openingCash", openingCash) }))

    companion object
}
