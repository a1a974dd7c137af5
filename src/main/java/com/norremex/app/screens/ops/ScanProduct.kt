/*
 * Resolves a scanned code to a product and passes it to addProduct along with the cart and the
 * variant callback. It then closes the scanner and clears its code, or shows only a not-found
 * message.
 */
package com.norremex.app.screens.ops

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norremex.app.api.ApiClient
import com.norremex.app.api.OpsProduct
import com.norremex.app.api.ProductVariant
import kotlinx.coroutines.CoroutineScope

internal suspend fun scanProduct(
    code: String,
    products: List<OpsProduct>,
    cart: SnapshotStateList<CartLine>,
    api: ApiClient,
    scope: CoroutineScope,
    showMessage: (String) -> Unit,
    setScanOpen: (Boolean) -> Unit,
    setScanCode: (String) -> Unit,
    setVariantFor: (Pair<OpsProduct, List<ProductVariant>>?) -> Unit,
) {
    // Local catalogue first (barcode or SKU), then the server
    val product = products.firstOrNull { it.barcode == code || it.sku == code } ?: api.lookupProduct(code)
    // The first local match is used, lookupProduct runs only when nothing local matches, and a
    // null result from it means not found.
    if (product != null) {
        addProduct(showMessage, scope, api, cart, setVariantFor, product)
        showMessage("Ditambahkan: ${product.name}")
        setScanOpen(false)
        setScanCode("")
    } else showMessage("Produk tidak ditemukan")
}
