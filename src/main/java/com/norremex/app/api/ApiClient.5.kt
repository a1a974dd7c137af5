package com.norremex.app.api

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONObject

class ApiClient {

    companion object

    suspend fun markNotificationRead(id: String) {
        // Failures are swallowed, and the caller never learns whether the read mark was saved.
        runCatching { post("/notifications/$id/read", JSONObject()) }
    }

    // Daftarkan token perangkat ini ke backend (POST /device-token).
    suspend fun registerDeviceToken(token: String) {
        val body = JSONObject().apply {
            put("token", token)
            put("platform", "android")
        }
        // A failed registration is ignored and is not retried here.
        runCatching { post("/device-token", body) }
    }

    // ============================================================
    //  Kasir POS
    // ============================================================

    // Daftar produk utk katalog kasir.
    suspend fun listProducts(): List<OpsProduct> {
        val raw = getFirst(arrayOf("/ops/products"))
        // This falls back to the "products" key whenever "items" is missing or empty, so an empty
        // "items" array also triggers the fallback.
        val arr = unwrapArr(raw, "items").let { if (it.length() > 0) it else unwrapArr(raw, "products") }
        return parseOpsProducts(arr)
    }

    // ============================================================
    //  ADMIN katalog produk
    // ============================================================

    // Daftar produk utk admin.
    suspend fun listAdminProducts(): List<OpsProduct> {
        val raw = get("/ops/catalog")
        val arr = unwrapArr(raw, "items").let { if (it.length() > 0) it else unwrapArr(raw, "products") }
        return parseOpsProducts(arr)
    }

    // Tambah produk baru. Kembalikan id produk yg dibuat.
    suspend fun createProduct(fields: ProductInput): String {
        val res = post("/ops/catalog", productBody(fields))
        // optString gives an empty string when the response has no "id".
        return unwrap(res).optString("id")
    }

    // Ubah produk (hanya field yg dikirim).
    suspend fun updateProduct(id: String, fields: ProductInput) {
        put("/ops/catalog/$id", productBody(fields, partial = true))
    }

    // Hapus produk.
    suspend fun deleteProduct(id: String) {
        delete("/ops/catalog/$id")
    }

    /**
     * Only non-null fields are written. For a partial update, null means "leave unchanged", not
     * "clear".
     */
    private fun productBody(f: ProductInput, partial: Boolean = false): JSONObject =
        JSONObject().apply {
            f.sku?.let { put("sku", it) }
            f.barcode?.let { put("barcode", it) }
            f.name?.let { put("name", it) }
            f.category?.let { put("category", it) }
            f.unit?.let { put("unit", it) }
            f.price?.let { put("price", it) }
            f.cost?.let { put("cost", it) }
            f.stock?.let { put("stock", it) }
            f.minStock?.let { put("minStock", it) }
            f.active?.let { put("active", it) }
            // Produk baru selalu mengirim field name.
            if (!partial && f.name == null) put("name", "")
        }

    // Cari produk by kode. null bila tak ketemu atau gagal.
    suspend fun lookupProduct(code: String): OpsProduct? = try {
        // The code is URL-encoded so characters such as spaces, "&" or "=" stay inside the query
        // value. URLEncoder turns a space into "+".
        val res = get("/ops/products/lookup?code=" + URLEncoder.encode(code, "UTF-8"))
        res.optJSONObject("product")?.let { parseOpsProduct(it) }
    } catch (e: CancellationException) {
        // Jangan telan sinyal pembatalan (memutus rantai structured concurrency);
        // selain itu kegagalan lookup = tak ketemu.
        throw e
    } catch (e: Exception) {
        // Any other failure also yields null, so callers cannot tell a network or parse error from
        // "not found".
        null
    }

    // Daftar varian satu produk.
    suspend fun listVariants(productId: String): List<ProductVariant> {
        val raw = get("/ops/products/$productId/variants")
        val arr = unwrapArr(raw, "items").let { if (it.length() > 0) it else unwrapArr(raw, "variants") }
        return parseVariants(arr)
    }

    // Tambah varian ke produk.
    suspend fun createVariant(productId: String, name: String, price: Double, stock: Int, sku: String?): String {
        val body = JSONObject().apply {
            put("name", name)
            put("price", price)
            put("stock", stock)
            // A blank or null sku is left out of the body entirely.
            sku?.takeIf { it.isNotBlank() }?.let { put("sku", it) }
        }
        val res = post("/ops/products/$productId/variants", body)
        return unwrap(res).optString("id")
    }

    suspend fun deleteVariant(id: String) {
        delete("/ops/variants/$id")
    }

    // Daftar pelanggan.
    suspend fun listCustomers(): List<PosCustomer> {
        val raw = get("/ops/customers")
        val arr = unwrapArr(raw, "items").let { if (it.length() > 0) it else unwrapArr(raw, "customers") }
        return parseCustomers(arr)
    }

}
