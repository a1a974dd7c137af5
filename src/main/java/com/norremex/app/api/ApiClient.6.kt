package com.norremex.app.api

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class ApiClient private constructor(appCtx: Context) {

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
            // A blank phone is omitted rather than sent as an empty string.
            phone?.takeIf { it.isNotBlank() }?.let { put("phone", it) }
            put("tier", tier)
            put("discountPercent", discountPercent)
        }
        val res = post("/ops/customers", body)
        // optString returns an empty string instead of throwing when the response has no id.
        return unwrap(res).optString("id")
    }

    // ----- POS settings + held (parked) transactions ---------------------

    suspend fun getPosSettings(): PosSettings {
        val res = get("/ops/pos/settings")
        // A response without "settings" is parsed as an empty object rather than failing.
        return parsePosSettings(res.optJSONObject("settings") ?: JSONObject())
    }

    suspend fun listHolds(): List<PosHold> {
        val res = get("/ops/pos/holds")
        // An empty or missing "items" array falls back to "holds", so either response key yields
        // the list.
        val arr = unwrapArr(res, "items").takeIf { it.length() > 0 } ?: unwrapArr(res, "holds")
        return parseHolds(arr)
    }

    suspend fun createHold(label: String?, payload: JSONObject): String {
        val body = JSONObject().apply {
            // org.json drops the key when the value is null, so a null label is left out rather
            // than sent as null.
            put("label", label)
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
                it.productName.takeIf { n -> n.isNotBlank() }?.let { n -> put("productName", n) }
                put("qtyIn", it.qtyIn)
                put("qtyOut", it.qtyOut)
                put("qtyReject", it.qtyReject)
                // countedStock is sent only for lines flagged useCounted. Other lines carry just
                // their in/out/reject quantities.
                if (it.useCounted) put("countedStock", it.countedStock)
                it.note.takeIf { n -> n.isNotBlank() }?.let { n -> put("note", n) }
            })
        }
        val body = JSONObject().apply {
            area?.takeIf { it.isNotBlank() }?.let { put("area", it) }
            note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
            // "kind" is omitted unless kindFull, so non-FULL sessions send no kind at all.
            if (kindFull) put("kind", "FULL")
            put("items", arr)
        }
        val res = post("/ops/opnames", body)
        return unwrap(res)
    }

    // Opname log, optionally filtered by `date` and, with `mine=true`, to the caller's own rows.
    suspend fun getOpnameLog(date: String? = null, mine: Boolean = false): OpnameLog {
        val q = buildString {
            date?.takeIf { it.isNotBlank() }?.let { append("?date=").append(it) }
            // Starts the query with "?" when no date was added, otherwise appends with "&". For
            // example, date and mine give "?date=…&mine=1".
            if (mine) append(if (contains("?")) "&mine=1" else "?mine=1")
        }
        val res = get("/ops/opnames/log$q")
        // An empty or missing "items" array falls back to "rows".
        val arr = unwrapArr(res, "items").takeIf { it.length() > 0 } ?: unwrapArr(res, "rows")
        val rows = parseOpnameLogRows(arr)
        val totals = res.optJSONObject("totals")
        // Totals missing from the response count as 0. The date falls back to the requested one,
        // or empty when none was given.
        return OpnameLog(
            date = str(res, "date") ?: date.orEmpty(),
            rows = rows,
            totalIn = totals?.let { intOrNull(it, "in") } ?: 0,
            totalOut = totals?.let { intOrNull(it, "out") } ?: 0,
            totalReject = totals?.let { intOrNull(it, "reject") } ?: 0,
        )
    }

    // Returns the session paired with its item lines. The session is read from
    // the nested "opname" object when present, otherwise from the body itself.
    suspend fun getOpnameDetail(id: String): Pair<OpnameSession, List<OpnameItem>> {
        val res = unwrap(get("/ops/opnames/$id"))
        val session = parseOpnameSession(res.optJSONObject("opname") ?: res)
        val items = parseOpnameItems(unwrapArr(res, "items"))
        return session to items
    }

    suspend fun reviewOpname(id: String, decision: String, note: String?) {
        val body = JSONObject().apply {
            put("decision", decision)
            note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
        }
        post("/ops/opnames/$id/review", body)
    }

    suspend fun deleteOpname(id: String) {
        delete("/ops/opnames/$id")
    }

}
