/*
 * Parks the current cart as a held order by serializing each line and the discount text to JSON
 * and sending them to createHold; on success the cart and discount are cleared and the hold list
 * is reloaded. setKasirHolds is shared with deleteHoldAndReload.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.norremex.app.api.ApiClient
import com.norremex.app.api.PosHold

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun holdCart(
    cart: SnapshotStateList<CartLine>,
    api: ApiClient,
    showMessage: (String) -> Unit,
    discount: MutableState<String>,
    holds: MutableState<List<PosHold>>,
) {
    try {
        val arr = JSONArray()
        cart.forEach { line ->
            arr.put(JSONObject().apply {
                // Optional ids and the variant name are written only when present, so an absent
                // key stands for null.
                line.productId?.let { put("productId", it) }
                line.variantId?.let { put("variantId", it) }
                put("name", line.name); line.variantName?.let { put("variantName", it) }
                put("price", line.price); put("qty", line.qty)
            })
        }
        val data = JSONObject().apply { put("lines", arr); put("discount", kasirDiscount(discount)) }
        // The label counts units, not lines: quantities 2 and 3 give "Pesanan 5 item".
        val label = "Pesanan ${cart.sumOf { it.qty }} item"
        api.createHold(label, data)
        // The cart and discount are cleared only after createHold returns, so a failed hold keeps
        // the cart.
        cart.clear()
        setKasirDiscount(discount, "")
        setKasirHolds(holds, api.listHolds())
        showMessage("Pesanan ditahan")
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal menahan pesanan")
    }
}

private fun kasirDiscount(discount: MutableState<String>) = discount.value

private fun setKasirDiscount(
    discount: MutableState<String>,
    value: String,
) {
    discount.value = value
}

internal fun setKasirHolds(
    holds: MutableState<List<PosHold>>,
    value: List<PosHold>,
) {
    holds.value = value
}
