// Stands in for the company's API server: its /ops part (products and catalogue, variants,
// customers, POS settings, sessions, sales and holds, stock opname, driver trips and delivery
// notes), working on StubServer's in-memory state.
package stubs.server

import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

internal object OpsRoutes {
    private val OPS = arrayOf("DRIVER", "PRAMUNIAGA", "KEPALA_GUDANG", "KASIR")
    private val ENDED = listOf("COMPLETED", "CANCELLED")

    private fun rp(v: Double) = v.roundToLong().toDouble()

    fun install() = with(StubServer) {
        // ── Products, catalogue, variants, customers ──
        route("GET", "/ops/products") { need(*OPS); list(arr("products").objs().filter { it.optBoolean("active", true) }) }

        route("GET", "/ops/products/lookup") {
            need(*OPS)
            val code = query["code"].orEmpty().trim()
            val variant = arr("variants").objs().firstOrNull { it.str("sku") == code }
            val p = arr("products").objs().firstOrNull {
                it.optBoolean("active", true) && (it.str("barcode") == code || it.str("sku") == code || it.optString("id") == variant?.optString("productId"))
            } ?: throw Fail(404, "Produk tidak ditemukan")
            JSONObject().put("product", p)
        }

        route("GET", "/ops/products/{}/variants") {
            need(*OPS)
            find("products", params[0], "Produk")
            list(arr("variants").objs().filter { it.getString("productId") == params[0] })
        }

        route("POST", "/ops/products/{}/variants") {
            need("KEPALA_GUDANG")
            find("products", params[0], "Produk")
            val name = body.str("name") ?: throw Fail(400, "Nama varian wajib diisi")
            val id = nextId("V")
            arr("variants").put(JSONObject().put("id", id).put("productId", params[0]).put("name", name)
                .put("price", body.optDouble("price", 0.0)).put("stock", body.optInt("stock")).put("sku", body.str("sku")).put("active", true))
            JSONObject().put("id", id)
        }

        route("DELETE", "/ops/variants/{}") {
            need("KEPALA_GUDANG")
            find("variants", params[0], "Varian")
            arr("variants").removeWhere { it.getString("id") == params[0] }
            ok()
        }

        route("GET", "/ops/catalog") { need("KEPALA_GUDANG"); list(arr("products").objs()) }

        route("POST", "/ops/catalog") {
            need("KEPALA_GUDANG")
            val p = product(JSONObject().put("id", nextId("P")).put("active", true).put("stock", 0).put("minStock", 0), body)
            arr("products").put(p)
            JSONObject().put("id", p.getString("id"))
        }

        route("PUT", "/ops/catalog/{}") {
            need("KEPALA_GUDANG")
            val p = product(find("products", params[0], "Produk"), body)
            arr("products").put(arr("products").objs().indexOfFirst { it.getString("id") == params[0] }, p)
            ok()
        }

        route("DELETE", "/ops/catalog/{}") {
            need("KEPALA_GUDANG")
            find("products", params[0], "Produk")
            arr("products").removeWhere { it.getString("id") == params[0] }
            arr("variants").removeWhere { it.getString("productId") == params[0] }
            ok()
        }

        route("GET", "/ops/customers") { need("KASIR"); list(arr("customers").objs()) }

        route("POST", "/ops/customers") {
            need("KASIR")
            val name = body.str("name") ?: throw Fail(400, "Nama pelanggan wajib diisi")
            val pct = body.optDouble("discountPercent", 0.0)
            if (pct !in 0.0..100.0) throw Fail(400, "Diskon member harus 0–100%")
            val id = nextId("C")
            arr("customers").put(JSONObject().put("id", id).put("name", name).put("phone", body.str("phone"))
                .put("tier", body.str("tier") ?: "regular").put("discountPercent", pct).put("points", 0))
            JSONObject().put("id", id)
        }

        // ── POS ──
        route("GET", "/ops/pos/settings") { need("KASIR"); JSONObject().put("settings", obj("posSettings")) }

        route("GET", "/ops/pos/session") { need("KASIR"); JSONObject().put("session", openSession(emp)) }

        route("POST", "/ops/pos/session/open") {
            need("KASIR")
            if (openSession(emp) != null) throw Fail(409, "Sesi kasir sudah dibuka")
            val cash = body.optDouble("openingCash", 0.0)
            if (cash < 0) throw Fail(400, "Kas awal tidak boleh negatif")
            val s = JSONObject().put("id", nextId("S")).put("cashierCode", code).put("cashierName", name)
                .put("openingCash", cash).put("status", "OPEN").put("openedAt", nowIso())
            arr("posSessions").put(s)
            s
        }

        route("POST", "/ops/pos/session/close") {
            need("KASIR")
            val s = openSession(emp) ?: throw Fail(409, "Tidak ada sesi kasir yang terbuka")
            val sales = arr("sales").objs().filter { it.getString("sessionId") == s.getString("id") }
            val expected = s.getDouble("openingCash") + sales.sumOf { it.getDouble("cashIn") }
            val closing = body.optDouble("closingCash", 0.0)
            s.put("status", "CLOSED").put("closingCash", closing).put("expectedCash", expected).put("cashDiff", closing - expected)
                .put("note", body.str("note")).put("closedAt", nowIso()).put("salesCount", sales.size)
        }

        route("POST", "/ops/pos/sales") {
            need("KASIR")
            val session = openSession(emp) ?: throw Fail(409, "Sesi kasir belum dibuka")
            val settings = obj("posSettings")
            val lines = body.optJSONArray("items")?.objs().orEmpty()
            if (lines.isEmpty()) throw Fail(400, "Keranjang kosong")
            val takes = LinkedHashMap<JSONObject, Int>()
            val items = lines.map { l ->
                val qty = l.optInt("qty")
                if (qty <= 0) throw Fail(400, "Jumlah barang tidak valid")
                val p = l.str("productId")?.let { find("products", it, "Produk") }
                val v = l.str("variantId")?.let { find("variants", it, "Varian") }
                val src = v ?: p
                if (src != null) takes[src] = (takes[src] ?: 0) + qty
                val price = src?.getDouble("price") ?: l.optDouble("price", 0.0)
                val name = p?.let { it.getString("name") + (v?.let { x -> " - " + x.getString("name") } ?: "") } ?: l.optString("productName")
                JSONObject().put("productId", p?.getString("id")).put("variantId", v?.getString("id")).put("productName", name)
                    .put("sku", (v ?: p)?.str("sku")).put("price", price).put("qty", qty).put("total", price * qty)
            }
            takes.forEach { (src, qty) ->
                if (src.optInt("stock") < qty) throw Fail(409, "Stok ${src.getString("name")} tidak cukup (sisa ${src.optInt("stock")})")
            }
            val subtotal = items.sumOf { it.getDouble("total") }
            val discount = body.optDouble("discount", 0.0).coerceIn(0.0, subtotal)
            val customer = body.str("customerId")?.let { find("customers", it, "Pelanggan") }
            val member = if (customer != null && settings.optBoolean("memberDiscountEnabled", true))
                rp((subtotal - discount) * customer.optDouble("discountPercent", 0.0) / 100.0) else 0.0
            val tax = if (settings.optBoolean("taxEnabled")) rp((subtotal - discount - member) * settings.optDouble("taxRate", 0.0) / 100.0) else 0.0
            val total = subtotal - discount - member + tax
            val method = body.optString("paymentMethod", "CASH").uppercase()
            val splits = body.optJSONArray("splitPayments")?.objs().orEmpty()
            if (method == "SPLIT" && !settings.optBoolean("splitPaymentEnabled", true)) throw Fail(400, "Pembayaran split tidak diizinkan")
            if (method == "SPLIT" && splits.isEmpty()) throw Fail(400, "Rincian pembayaran split kosong")
            val paid = when (method) {
                "SPLIT" -> splits.sumOf { it.optDouble("amount", 0.0) }
                "CASH" -> body.optDouble("cashReceived", body.optDouble("paid", 0.0))
                else -> total
            }
            val cashPart = when (method) {
                "SPLIT" -> splits.filter { it.optString("method").equals("CASH", true) }.sumOf { it.optDouble("amount", 0.0) }
                "CASH" -> paid
                else -> 0.0
            }
            if (paid < total) throw Fail(400, "Pembayaran kurang dari total (Rp ${total.roundToLong()})")
            val change = paid - total
            if (change > cashPart) throw Fail(400, "Kembalian melebihi pembayaran tunai")
            takes.forEach { (src, qty) -> src.put("stock", src.optInt("stock") - qty) }
            val n = arr("sales").length() + 1
            val sale = JSONObject().put("id", nextId("SL")).put("code", "INV-" + today().toString().replace("-", "") + "-" + n.toString().padStart(4, '0'))
                .put("sessionId", session.getString("id")).put("cashierCode", code).put("cashierName", name)
                .put("customerId", customer?.getString("id")).put("customerName", customer?.getString("name"))
                .put("subtotal", subtotal).put("discount", discount).put("memberDiscount", member).put("tax", tax).put("total", total)
                .put("paid", paid).put("change", change).put("cashIn", cashPart - change).put("paymentMethod", method)
                .put("splitPayments", if (splits.isEmpty()) null else JSONArray(splits)).put("note", body.str("note"))
                .put("status", "PAID").put("date", today().toString()).put("createdAt", nowIso()).put("items", JSONArray(items))
            arr("sales").put(sale)
            sale
        }

        route("GET", "/ops/pos/sales") {
            need("KASIR")
            list(arr("sales").objs().filter { query["mine"] != "1" || it.getString("cashierCode") == code }.reversed())
        }

        route("GET", "/ops/pos/summary") {
            need("KASIR")
            val sales = arr("sales").objs().filter { it.getString("cashierCode") == code && it.getString("date") == today().toString() }
            val total = sales.sumOf { it.getDouble("total") }
            val cash = sales.sumOf { it.getDouble("cashIn") }
            JSONObject().put("count", sales.size).put("total", total).put("cash", cash).put("nonCash", total - cash)
        }

        route("GET", "/ops/pos/holds") {
            need("KASIR")
            list(arr("holds").objs().filter { it.getString("cashierCode") == code }.reversed())
        }

        route("POST", "/ops/pos/holds") {
            need("KASIR")
            val payload = body.optJSONObject("payload") ?: throw Fail(400, "Isi pesanan kosong")
            val id = nextId("H")
            arr("holds").put(JSONObject().put("id", id).put("label", body.str("label")).put("payload", payload)
                .put("cashierCode", code).put("cashierName", name).put("createdAt", nowIso()))
            JSONObject().put("id", id)
        }

        route("DELETE", "/ops/pos/holds/{}") {
            need("KASIR")
            if (find("holds", params[0], "Pesanan").getString("cashierCode") != code) throw Fail(404, "Pesanan tidak ditemukan")
            arr("holds").removeWhere { it.getString("id") == params[0] }
            ok()
        }

        // ── Stock opname ──
        route("POST", "/ops/opnames") {
            need("PRAMUNIAGA", "KEPALA_GUDANG")
            val lines = body.optJSONArray("items")?.objs().orEmpty()
            if (lines.isEmpty()) throw Fail(400, "Belum ada barang yang dihitung")
            val id = nextId("OP")
            // A counted line's difference is counted − system stock; the others' is in − out − reject.
            val counted = lines.map { l ->
                val p = find("products", l.optString("productId"), "Produk")
                val system = p.optInt("stock")
                val qIn = l.optInt("qtyIn"); val qOut = l.optInt("qtyOut"); val qRej = l.optInt("qtyReject")
                if (qIn < 0 || qOut < 0 || qRej < 0) throw Fail(400, "Jumlah tidak boleh negatif")
                val diff = if (l.has("countedStock")) l.getInt("countedStock") - system else qIn - qOut - qRej
                val item = JSONObject().put("id", nextId("OI")).put("opnameId", id).put("productId", p.getString("id"))
                    .put("productName", p.getString("name")).put("sku", p.str("sku")).put("systemStock", system)
                    .put("countedStock", system + diff).put("diff", diff).put("qtyIn", qIn).put("qtyOut", qOut).put("qtyReject", qRej)
                    .put("note", l.str("note"))
                p to item
            }
            // Saving applies each line's difference to the catalogue stock; the review changes none.
            for ((p, item) in counted) p.put("stock", p.optInt("stock") + item.getInt("diff"))
            val items = counted.map { it.second }
            val o = JSONObject().put("id", id).put("employeeCode", code).put("employeeName", name)
                .put("kind", body.str("kind") ?: "PRAMUNIAGA").put("area", body.str("area")).put("note", body.str("note"))
                .put("totalItems", items.size).put("totalDiff", items.sumOf { it.getInt("diff") }).put("status", "SUBMITTED")
                .put("date", today().toString()).put("createdAt", nowIso()).put("items", JSONArray(items))
            arr("opnames").put(o)
            copy(o, "items")
        }

        route("GET", "/ops/opnames") {
            need("PRAMUNIAGA", "KEPALA_GUDANG")
            list(arr("opnames").objs().filter { query["mine"] != "1" || it.getString("employeeCode") == code }
                .reversed().map { copy(it, "items") })
        }

        route("GET", "/ops/opnames/log") {
            need("PRAMUNIAGA", "KEPALA_GUDANG")
            val day = query["date"]?.takeIf { it.isNotBlank() } ?: today().toString()
            val rows = arr("opnames").objs()
                .filter { it.getString("date") == day && (query["mine"] != "1" || it.getString("employeeCode") == code) }
                .flatMap { o ->
                    o.getJSONArray("items").objs().map { i ->
                        copy(i).put("employeeName", o.getString("employeeName")).put("kind", o.getString("kind")).put("area", o.str("area"))
                            .put("status", o.getString("status")).put("createdAt", o.getString("createdAt"))
                    }
                }
            JSONObject().put("date", day).put("items", JSONArray(rows)).put("totals", JSONObject().put("in", rows.sumOf { it.getInt("qtyIn") })
                .put("out", rows.sumOf { it.getInt("qtyOut") }).put("reject", rows.sumOf { it.getInt("qtyReject") }))
        }

        route("GET", "/ops/opnames/{}") {
            need("PRAMUNIAGA", "KEPALA_GUDANG")
            val o = find("opnames", params[0], "Opname")
            JSONObject().put("opname", copy(o, "items")).put("items", o.getJSONArray("items"))
        }

        route("POST", "/ops/opnames/{}/review") {
            need("KEPALA_GUDANG")
            val o = find("opnames", params[0], "Opname")
            val decision = body.optString("decision").uppercase()
            if (decision != "APPROVED" && decision != "REJECTED") throw Fail(400, "Keputusan harus APPROVED atau REJECTED")
            if (o.getString("status") != "SUBMITTED") throw Fail(409, "Opname ini sudah direview")
            o.put("status", decision).put("reviewedBy", name).put("reviewNote", body.str("note")).put("reviewedAt", nowIso())
            copy(o, "items")
        }

        route("DELETE", "/ops/opnames/{}") {
            need("PRAMUNIAGA", "KEPALA_GUDANG")
            val o = find("opnames", params[0], "Opname")
            if (o.getString("employeeCode") != code && !has("KEPALA_GUDANG")) throw Fail(403, "Bukan opname milik Anda")
            if (o.getString("status") != "SUBMITTED") throw Fail(409, "Opname yang sudah direview tidak bisa dibatalkan")
            arr("opnames").removeWhere { it.getString("id") == params[0] }
            ok()
        }

        // ── Driver trips and delivery notes ──
        route("GET", "/ops/trips") {
            need("DRIVER", "KEPALA_GUDANG")
            list(arr("trips").objs().filter { query["mine"] != "1" || it.getString("driverCode") == code }.reversed()
                .map { copy(it, "events") })
        }

        route("POST", "/ops/trips") {
            need("DRIVER")
            val destination = body.str("destination") ?: throw Fail(400, "Tujuan wajib diisi")
            if (arr("trips").objs().any { it.getString("driverCode") == code && it.getString("status") !in ENDED })
                throw Fail(409, "Masih ada perjalanan yang belum selesai")
            val t = JSONObject().put("id", nextId("T")).put("code", "TRP-" + (arr("trips").length() + 1).toString().padStart(4, '0'))
                .put("driverCode", code).put("driverName", name).put("vehicle", body.str("vehicle"))
                .put("destination", destination).put("note", body.str("note")).put("status", "ASSIGNED").put("createdAt", nowIso())
                .put("events", JSONArray().put(JSONObject().put("status", "ASSIGNED").put("at", nowIso())))
            arr("trips").put(t)
            copy(t, "events")
        }

        route("POST", "/ops/trips/{}/event") {
            val t = ownTrip(this)
            val status = body.optString("status").uppercase()
            if (status !in listOf("ASSIGNED", "ARRIVED", "COMPLETED", "CANCELLED")) throw Fail(400, "Status perjalanan tidak dikenal: $status")
            t.put("status", status)
            if (body.has("lat") && body.has("lng")) t.put("lastLat", body.getDouble("lat")).put("lastLng", body.getDouble("lng"))
            t.getJSONArray("events").put(JSONObject().put("status", status).put("note", body.str("note")).put("at", nowIso()))
            copy(t, "events")
        }

        route("POST", "/ops/trips/{}/location") {
            val t = ownTrip(this)
            t.put("lastLat", body.getDouble("lat")).put("lastLng", body.getDouble("lng")).put("lastLocationAt", nowIso())
            ok()
        }

        route("GET", "/ops/trips/{}/notes") {
            need("DRIVER", "KEPALA_GUDANG")
            find("trips", params[0], "Perjalanan")
            list(arr("deliveryNotes").objs().filter { it.getString("tripId") == params[0] }.map { copy(it, "items") })
        }

        route("POST", "/ops/trips/{}/notes") {
            // Notes can still be made for an ended trip.
            val t = ownTrip(this, running = false)
            val lines = body.optJSONArray("items")?.objs().orEmpty()
            if (lines.isEmpty()) throw Fail(400, "Surat jalan harus berisi barang")
            if (lines.any { it.optInt("qty") <= 0 || it.str("productName") == null }) throw Fail(400, "Nama dan jumlah barang wajib diisi")
            val n = JSONObject().put("id", nextId("SJ")).put("tripId", t.getString("id"))
                .put("code", "SJ-" + (arr("deliveryNotes").length() + 1).toString().padStart(4, '0'))
                .put("driverName", t.getString("driverName")).put("destination", t.getString("destination")).put("vehicle", t.str("vehicle"))
                .put("recipientName", body.str("recipientName")).put("address", body.str("address")).put("note", body.str("note"))
                .put("status", "ISSUED").put("totalItems", lines.sumOf { it.optInt("qty") }).put("createdAt", nowIso())
                .put("items", JSONArray(lines.map { copy(it) }))
            arr("deliveryNotes").put(n)
            copy(n, "items")
        }

        route("GET", "/ops/delivery-notes/{}") {
            need("DRIVER", "KEPALA_GUDANG")
            val n = find("deliveryNotes", params[0], "Surat jalan")
            JSONObject().put("note", copy(n, "items")).put("items", n.getJSONArray("items"))
        }

        route("POST", "/ops/delivery-notes/{}/deliver") {
            need("DRIVER")
            val n = find("deliveryNotes", params[0], "Surat jalan")
            if (n.getString("status") != "ISSUED") throw Fail(409, "Surat jalan sudah diserahkan")
            n.put("status", "DELIVERED").put("deliveredAt", nowIso())
            copy(n, "items")
        }
    }

    private fun openSession(e: JSONObject): JSONObject? =
        StubServer.arr("posSessions").objs().firstOrNull { it.getString("cashierCode") == e.getString("code") && it.getString("status") == "OPEN" }

    /** The caller's own trip; refused otherwise, and with [running] also once it has ended. */
    private fun ownTrip(c: Call, running: Boolean = true): JSONObject {
        c.need("DRIVER")
        val t = StubServer.find("trips", c.params[0], "Perjalanan")
        if (t.getString("driverCode") != c.emp.getString("code")) throw Fail(403, "Bukan perjalanan Anda")
        if (running && t.getString("status") in ENDED) throw Fail(409, "Perjalanan sudah selesai")
        return t
    }

    /** [old] with the catalogue fields present in [b] written over it; name required, SKU and barcode unique. */
    private fun product(old: JSONObject, b: JSONObject): JSONObject {
        val p = StubServer.copy(old)
        for (k in listOf("sku", "barcode", "name", "category", "unit")) if (b.has(k)) p.put(k, b.str(k))
        for (k in listOf("price", "cost")) if (b.has(k)) p.put(k, b.getDouble(k).also { if (it < 0) throw Fail(400, "Harga tidak boleh negatif") })
        for (k in listOf("stock", "minStock")) if (b.has(k)) p.put(k, b.getInt(k))
        if (b.has("active")) p.put("active", b.getBoolean("active"))
        if (p.str("name") == null) throw Fail(400, "Nama barang wajib diisi")
        val others = StubServer.arr("products").objs().filter { it.optString("id") != p.getString("id") }
        for (k in listOf("sku", "barcode")) p.str(k)?.let { v ->
            if (others.any { it.str(k) == v }) throw Fail(409, "${k.uppercase()} $v sudah dipakai barang lain")
        }
        return p
    }
}
