package com.norremex.app.api

import android.content.Context
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(context: Context) {

    private val client: OkHttpClient = NetworkClient.get(context)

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
            // A null or blank note is left out entirely.
            note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
        }
        return unwrap(post("/ops/pos/session/close", body))
    }

    /** GET /ops/pos/sales — daftar penjualan POS. mine=true menambah "?mine=1"; "items" kosong → pakai "sales". */
    suspend fun listPosSales(mine: Boolean = true): List<PosSale> {
        val path = "/ops/pos/sales" + if (mine) "?mine=1" else ""
        val res = get(path)
        var arr = unwrapArr(res, "items")
        // When the response has no entries under "items", the list is read from "sales" instead;
        // if both are empty, an empty list is returned.
        if (arr.length() <= 0) arr = unwrapArr(res, "sales")
        return parsePosSales(arr)
    }

    /** GET /ops/pos/summary — ringkasan POS. */
    suspend fun posSummary(): PosSummary {
        val res = get("/ops/pos/summary")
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
                    // Null product or variant IDs leave their keys out; name, price and qty are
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
            put("discount", discount)
            put("tax", tax)
            put("memberDiscount", memberDiscount)
            put("paid", paid)
            put("paymentMethod", paymentMethod)
            // Null or blank customer IDs and notes are left out rather than sent as empty strings.
            customerId?.takeIf { it.isNotBlank() }?.let { put("customerId", it) }
            note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
            // Only null leaves this key out, so a zero amount is still sent.
            cashReceived?.let { put("cashReceived", it) }
            // The "splitPayments" key is sent only when at least one split is given; each pair
            // becomes an object with "method" and "amount".
            if (splitPayments.isNotEmpty()) {
                val sp = JSONArray().apply {
                    splitPayments.forEach { (method, amount) ->
                        put(JSONObject().apply { put("method", method); put("amount", amount) })
                    }
                }
                put("splitPayments", sp)
            }
        }
        return unwrap(post("/ops/pos/sales", body))
    }

    companion object
}
