/*
 * Flips a product's active flag through updateProduct, shows which way it changed, and reloads the
 * product list only if the update succeeded.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import com.norremex.app.api.OpsProduct
import com.norremex.app.api.ProductInput
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun toggleProductActive(
    api: ApiClient,
    p: OpsProduct,
    showMessage: (String) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    products: MutableState<List<OpsProduct>>,
) {
    try {
        // Only active is passed here. The other ProductInput fields keep their defaults.
        api.updateProduct(p.id, ProductInput(active = !p.active))
        // The message follows the old value, so a product that was active gets the "deactivated"
        // text.
        showMessage(if (p.active) "Barang dinonaktifkan" else "Barang diaktifkan")
        productAdminScreenLoad(scope, api, showMessage, busy, products)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "Gagal mengubah status")
    }
}
