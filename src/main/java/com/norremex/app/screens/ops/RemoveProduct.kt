/*
 * Deletes a product through the API, then shows a message and reloads the product list with
 * productAdminScreenLoad, but only if the delete succeeded; a failed delete only shows the error
 * text.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import com.norremex.app.api.OpsProduct
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun removeProduct(
    api: ApiClient,
    target: OpsProduct,
    showMessage: (String) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    products: MutableState<List<OpsProduct>>,
) {
    try {
        api.deleteProduct(target.id)
        showMessage("Barang dihapus")
        productAdminScreenLoad(scope, api, showMessage, busy, products)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing the cancellation as a
        // failure.
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal menghapus barang")
    }
}
