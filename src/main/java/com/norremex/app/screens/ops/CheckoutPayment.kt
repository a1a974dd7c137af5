/*
 * Submits a point-of-sale checkout by turning the cart lines and split rows into a checkoutPos
 * request, choosing the method and paid amount from the split-mode flag and backend method, then
 * passing the response to onPaid. Failures other than cancellation go to showMessage, and the
 * processing flag is cleared afterwards; the private helpers only read or write the Compose state
 * holders.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.norremex.app.api.ApiClient
import com.norremex.app.api.PosCustomer

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun checkoutPayment(
    splits: SnapshotStateList<Pair<String, String>>,
    api: ApiClient,
    cartLines: List<CartLine>,
    disc: Double,
    backendMethod: String,
    total: Double,
    cashVal: Double,
    tax: Double,
    memberDiscount: Double,
    customer: PosCustomer?,
    onPaid: (JSONObject) -> Unit,
    showMessage: (String) -> Unit,
    splitMode: MutableState<Boolean>,
    noteText: MutableState<String>,
    processing: MutableState<Boolean>,
) {
    try {
        // Each split row's key is looked up in payMethods for its backend name; amount text that
        // does not parse counts as 0.0.
        val payList = splits.map { (k, v) -> payMethods.first { it.key == k }.backend to (v.toDoubleOrNull() ?: 0.0) }
        val items = cartLines.map { it.toSaleItem() }
        // Only a non-split CASH sale sends the cash handed over, e.g. 50000 against a total of
        // 42000 pays 50000; every other case pays the total.
        val payAmt = if (!checkoutSplitMode(splitMode) && backendMethod == "CASH") cashVal else total
        val method = if (checkoutSplitMode(splitMode)) "SPLIT" else backendMethod
        val json = api.checkoutPos(
            items = items,
            discount = disc,
            paid = payAmt,
            paymentMethod = method,
            tax = tax,
            memberDiscount = memberDiscount,
            customerId = customer?.id,
            note = checkoutNoteText(noteText).ifBlank { null },
            cashReceived = if (backendMethod == "CASH" && !checkoutSplitMode(splitMode)) cashVal else null,
            splitPayments = if (checkoutSplitMode(splitMode)) payList else emptyList()
        )
        onPaid(json)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as a failed transaction.
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal memproses transaksi")
    }
    setCheckoutProcessing(processing, false)
}

private fun checkoutSplitMode(splitMode: MutableState<Boolean>) = splitMode.value

private fun checkoutNoteText(noteText: MutableState<String>) = noteText.value

private fun setCheckoutProcessing(
    processing: MutableState<Boolean>,
    value: Boolean,
) {
    processing.value = value
}
