package com.norremex.app.screens.ops

import com.norremex.app.api.PosSaleItem

/**
 * Satu baris keranjang POS.
 *
 * @property productId ID produk (opsional).
 * @property variantId ID varian (opsional).
 * @property name Nama produk.
 * @property variantName Nama varian (opsional).
 * @property price Harga satuan.
 * @property qty Jumlah.
 */
internal data class CartLine(
val productId: String?,
val variantId: String?,
val name: String,
val variantName: String?,
val price: Double,
val qty: Int,
) {
/** Key unik per kombinasi produk+varian. */
val key: String get() = "${productId ?: name}::${variantId ?: "-"}"
/**
 * Recomputed from price and qty on every read, with no rounding; for example, price 12500.0 with
 * qty 3 gives 37500.0.
 */
val total: Double get() = price * qty
/**
 * When variantName is set, it is appended to the name in parentheses, giving "Kopi (Large)". SKU
 * is always sent as null.
 */
fun toSaleItem(): PosSaleItem = PosSaleItem(
productId = productId,
productName = if (variantName == null) name else "$name ($variantName)",
sku = null,
price = price,
qty = qty,
total = total,
variantId = variantId,
variantName = variantName,
)
}
