/*
 * Builds a ProductInput from the form's text fields and either creates a product or updates an
 * existing one. A null initial means create, and otherwise initial's id is updated. Text is
 * trimmed, and parsing has fallbacks, so bad numbers become zero. onDone runs only after a
 * successful API call, and savingState is cleared at the end.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import com.norremex.app.api.OpsProduct
import com.norremex.app.api.ProductInput
import java.util.concurrent.CancellationException

internal suspend fun saveProduct(
    initial: OpsProduct?,
    api: ApiClient,
    showMessage: (String) -> Unit,
    onDone: () -> Unit,
    nameState: MutableState<String>,
    skuState: MutableState<String>,
    barcodeState: MutableState<String>,
    categoryState: MutableState<String>,
    unitState: MutableState<String>,
    priceState: MutableState<String>,
    costState: MutableState<String>,
    stockState: MutableState<String>,
    minStockState: MutableState<String>,
    activeState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
) {
    try {
        val name = nameState.value.trim()
        // Optional text fields that are blank after trimming are sent as null.
        val sku = skuState.value.trim().ifBlank { null }
        val barcode = barcodeState.value.trim().ifBlank { null }
        val category = categoryState.value.trim().ifBlank { null }
        // A blank unit falls back to "pcs".
        val unit = unitState.value.trim().ifBlank { "pcs" }
        // Text that does not parse as a number, such as an empty field or "abc", becomes 0.0.
        val price = priceState.value.toDoubleOrNull() ?: 0.0
        val cost = costState.value.toDoubleOrNull() ?: 0.0
        val stock = stockState.value.toIntOrNull() ?: 0
        val minStock = minStockState.value.toIntOrNull() ?: 0
        val active = activeState.value

        val input = ProductInput(
            name = name,
            sku = sku,
            barcode = barcode,
            category = category,
            unit = unit,
            price = price,
            cost = cost,
            stock = stock,
            minStock = minStock,
            active = active,
        )

        if (initial == null) {
            api.createProduct(input)
            showMessage("Barang ditambahkan")
        } else {
            api.updateProduct(initial.id, input)
            showMessage("Barang diperbarui")
        }
        // Skipped when the API call throws, so the form stays open to show the error.
        onDone()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal menyimpan barang")
    }
    // Reached after success or after a reported failure. A cancellation is rethrown before it gets
    // here.
    savingState.value = false
}
