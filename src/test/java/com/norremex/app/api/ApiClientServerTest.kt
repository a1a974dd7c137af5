/*
 * Calls ApiClient one group of methods per test against the in-process StubServer, logging in as
 * the account whose role that group needs. setUp starts the shared server, resets it and builds a
 * fresh client, so every test begins from the same seed data. clockAt freezes the server clock,
 * and table reads raw server rows for checks the client cannot make. fails turns a thrown
 * exception into its message so server error texts can be compared.
 */
package com.norremex.app.api

import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.time.LocalDateTime
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** Every group of ApiClient calls through the real client against the server from stubs/. */
@RunWith(RobolectricTestRunner::class)
class ApiClientServerTest {
    private lateinit var api: ApiClient

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        api = ApiClient(ApplicationProvider.getApplicationContext())
    }

    /**
     * Parses a local date-time that has no zone and places it in StubServer.zone. It then installs
     * a clock that always returns that epoch millisecond, so late minutes and day boundaries are
     * fixed.
     */
    private fun clockAt(local: String) {
        val ms = LocalDateTime.parse(local).atZone(StubServer.zone).toInstant().toEpochMilli()
        StubServer.clock = { ms }
    }

    private fun table(name: String): JSONArray = StubServer.state().getJSONArray(name)

    /**
     * assertThrows hands back the exception, and runBlocking lets it run a suspend call. A null
     * message becomes an empty string so later contains checks cannot throw.
     */
    private fun <T> fails(block: suspend () -> T): String =
        assertThrows(Exception::class.java) { runBlocking { block() } }.message.orEmpty()

    @Test
    fun loginProfileAndRevokedSession() = runBlocking {
        // The server's refusal text comes through unchanged as the exception message.
        assertEquals("Kode karyawan atau password salah.", fails { api.login("EMP001", "salah") })
        api.login("EMP001", "123456")
        assertTrue(api.isLoggedIn())
        val me = api.getMe()
        assertEquals("Budi Santoso", me.fullName)
        assertEquals("08:00", me.shiftStart)
        val cfg = api.getConfig()
        assertEquals(130.0, cfg.effectiveRadiusMeters, 0.01)
        assertEquals("#1B5E20", cfg.theme?.primaryColor)
        val week = api.getSchedule("2025-01-06")
        assertEquals(listOf(false, false, false, false, false, false, true), week.map { it.off })
        assertTrue(api.getPasswordStatus().isDefault)
        assertEquals("Password lama salah.", fails { api.changePassword("000000", "rahasia1") })
        api.changePassword("123456", "rahasia1")
        val status = api.getPasswordStatus()
        assertTrue(status.passwordChanged && !status.isDefault)
        api.updateMyPhoto("Zm90bw==")
        assertEquals("Zm90bw==", api.getMe().photoBase64)

        // The callback must hold the server's reason by the time SessionExpiredException is thrown
        // out of getMe.
        var expired: String? = null
        api.onSessionExpired = { expired = it }
        StubServer.revokeToken("EMP001")
        assertThrows(SessionExpiredException::class.java) { runBlocking { api.getMe() } }
        assertTrue(expired!!.contains("dicabut"))
    }

    @Test
    fun attendanceLateOutOfRangeAndOfflineSync() = runBlocking {
        api.login("EMP001", "123456")
        clockAt("2025-01-06T08:20:00")
        val lat = -6.175392
        val lng = 106.827153
        // 0.0003 degrees of latitude is about 33 m, inside the 30 to 40 m band. Checking in at
        // 08:20 against the 08:00 shift start read above gives 20 late minutes.
        val resp = api.submitAttendance("CHECK_IN", lat + 0.0003, lng, 8f, false, true, true, StubServer.clock(), 91, "SERVER")
        assertEquals("TERLAMBAT", resp.status)
        assertEquals(20, resp.lateMinutes)
        assertTrue(resp.distanceMeters in 30.0..40.0)
        // A second check-in on the same day is refused.
        assertEquals("Anda sudah absen masuk hari ini.", fails { api.submitAttendance("CHECK_IN", lat, lng, 5f, false, true, true, 0L) })
        // 0.01 degrees of latitude is about 1.1 km, far outside the radius.
        assertTrue(fails { api.submitAttendance("CHECK_OUT", lat + 0.01, lng, 5f, false, true, true, 0L) }.contains("di luar area"))
        // Only the first boolean differs from the accepted calls, and setting it brings the
        // mock-location refusal.
        assertTrue(fails { api.submitAttendance("CHECK_OUT", lat, lng, 5f, true, true, true, 0L) }.contains("mock"))

        // Check-out scanned offline at 17:05, sent at 18:00: the scan time counts.
        val scanned = StubServer.clock() + 525 * 60_000L
        clockAt("2025-01-06T18:00:00")
        api.queue.capture("CHECK_OUT", lat, lng, 6.0, false, true, true, 88, "SERVER", scanned)
        // A scan captured while the sync is being answered stays queued.
        val sentAt = StubServer.clock()
        var during: PendingAttendance? = null
        // This lambda runs when the server reads its time while answering the sync. The elvis
        // limits it to one capture, so exactly one new scan joins the queue mid-sync.
        StubServer.clock = { during = during ?: api.queue.capture("CHECK_OUT", lat, lng, 6.0, false, true, true, 88, "SERVER", sentAt); sentAt }
        val out = api.queue.syncNow()
        assertEquals(1, out.sent)
        // Only the sent scan leaves the queue, and the one captured mid-sync is still pending.
        assertEquals(listOf(during!!.clientId), api.queue.pending().map { it.clientId })
        // The synced record is resent with its stored clientId, taken from row 1 after the
        // check-in at row 0. The server flags it as a duplicate rather than storing a second
        // check-out.
        val again = api.syncAttendance(listOf(PendingAttendance(table("attendance").getJSONObject(1).getString("clientId"),
            "CHECK_OUT", lat, lng, 6.0, false, true, true, 88, "SERVER", scanned, scanned)))
        assertTrue(again.getJSONArray("results").getJSONObject(0).getBoolean("duplicate"))

        // Times come back in the server's +07:00 offset, and the check-out carries the scan time,
        // not the 18:00 send time.
        val today = api.loadAbsenDataResilient().today!!
        assertEquals("2025-01-06T08:20:00+07:00", today.checkInAt)
        assertEquals("2025-01-06T17:05:00+07:00", today.checkOutAt)
        val history = api.getHistory()
        // History is listed newest first.
        assertEquals(listOf("CHECK_OUT", "CHECK_IN"), history.map { it.type })
        // 17:05 minus 08:20 is 525 minutes; counting to the 18:00 send time would give 580.
        assertEquals(525, history[0].workMinutes)
        assertTrue(table("attendance").getJSONObject(1).getBoolean("offlineSync"))
    }

    @Test
    fun leaveWithAttachmentAndOvertimeMinutes() = runBlocking {
        api.login("EMP001", "123456")
        val photo = Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3, 4))
        api.createLeave("SAKIT", "2025-01-07", "2025-01-08", "Demam", photo)
        // An end date before the start date is refused.
        assertTrue(fails { api.createLeave("IZIN", "2025-01-09", "2025-01-08", null) }.contains("sebelum tanggal mulai"))
        val leave = api.listLeaves().single()
        assertEquals("SAKIT", leave.category)
        assertEquals("PENDING", leave.status)
        assertEquals(photo, table("leaves").getJSONObject(0).getString("attachment"))

        // 17:00 to 19:30 is 150 minutes. createOvertime returns this value, and it is stored as
        // the overtime's duration.
        assertEquals(150, api.createOvertime("2025-01-06", "17:00", "19:30", "Stok akhir bulan"))
        assertEquals("Jam selesai harus setelah jam mulai.", fails { api.createOvertime("2025-01-06", "19:00", "18:00", null) })
        assertEquals(150, api.listOvertimes().single().durationMinutes)
    }

    /**
     * Builds a template JSON with v set to 5 and t holding 1024 values from f, each clamped to
     * 0..255.
     */
    private fun template(f: (Int) -> Int) =
        JSONObject().put("v", 5).put("t", JSONArray((0 until 1024).map { f(it).coerceIn(0, 255) })).toString()

    @Test
    fun faceEnrollVerifyAndDelete() = runBlocking {
        api.login("EMP001", "123456")
        assertFalse(api.getFaceEnrollment().enrolled)
        val face = { i: Int -> (i * 37) % 256 }
        api.submitFaceEnrollment(listOf(template(face)), "cGhvdG8=")
        val status = api.getFaceEnrollment()
        assertTrue(status.enrolled && status.hasBasePhoto && status.sampleCount == 1)
        assertEquals("cGhvdG8=", api.getFacePhoto())

        // The copy shifted by 3 stays close to the enrolled values: at index 7, 3 becomes 6, and
        // 254 clamps to 255. The inverted copy, 255 minus each value, is far off. Both are judged
        // against threshold 40.
        val same = api.verifyFace(template { face(it) + 3 }, 40)
        assertTrue(same.match)
        assertTrue(same.score >= 90)
        val other = api.verifyFace(template { 255 - face(it) }, 40)
        assertFalse(other.match)
        assertTrue(other.score < 40)

        api.deleteFaceEnrollment()
        assertFalse(api.getFaceEnrollment().enrolled)
        assertNull(api.getFacePhoto())
    }

    @Test
    fun appUpdateApkAndNotifications() = runBlocking {
        api.login("EMP001", "123456")
        val info = api.checkAppUpdate()!!
        assertEquals(51, info.versionCode)
        // Fetches the APK straight from its URL, outside ApiClient. An APK is a zip archive, and
        // zip data starts with the bytes PK.
        val apk = URL(info.apkUrl).readBytes()
        assertEquals("PK", String(apk, 0, 2))

        StubServer.publishUpdate(60, "1.0.0", mandatory = true, notes = "Wajib")
        val next = api.checkAppUpdate()!!
        assertTrue(next.mandatory && next.versionName == "1.0.0")

        val id = StubServer.addNotification("Rapat", "Jam 10 di aula", employeeCode = "EMP001")
        // The new notification for this employee is listed before the existing one, and a
        // notification drops out of the list once it is read.
        assertEquals(listOf("Rapat", "Selamat datang"), api.getNotifications().map { it.title })
        api.markNotificationRead(id)
        assertEquals(listOf("Selamat datang"), api.getNotifications().map { it.title })
        api.registerDeviceToken("token-1")
        assertEquals("EMP001", table("deviceTokens").getJSONObject(0).getString("employeeCode"))
    }

    @Test
    fun tripLocationNotesAndStatus() = runBlocking {
        api.login("DRV001", "driver123")
        val tripId = api.createTrip("Gudang Bekasi", "B 1234 XY", null).getString("id")
        // A second trip is refused while the first one is unfinished.
        assertTrue(fails { api.createTrip("Cikarang", null, null) }.contains("belum selesai"))
        api.sendTripLocation(tripId, -6.2383, 106.9756)
        val trip = api.listTrips(true).single()
        assertEquals("ASSIGNED", trip.status)
        assertEquals(-6.2383, trip.lastLat!!, 1e-9)

        val noteId = api.createDeliveryNote(tripId, "Pak Joko", "Jl. Industri 5", null,
            listOf(DeliveryItem("P1", "Beras Premium 5 kg", "BRS-5KG", 3, "karung"), DeliveryItem(null, "Kardus", null, 2, null))).getString("id")
        // totalItems sums the item quantities, 3 plus 2.
        assertEquals(5, api.listDeliveryNotes(tripId).single().totalItems)
        api.markDeliveryDelivered(noteId)
        val (note, items) = api.getDeliveryNote(noteId)
        assertEquals("DELIVERED", note.status)
        assertEquals(listOf("Beras Premium 5 kg", "Kardus"), items.map { it.productName })

        api.updateTripStatus(tripId, "COMPLETED", "Selesai")
        assertEquals("COMPLETED", api.listTrips(true).single().status)
        // Status changes are refused once the trip is completed.
        assertTrue(fails { api.updateTripStatus(tripId, "ARRIVED", null) }.contains("sudah selesai"))
        // A completed trip still takes delivery notes.
        api.createDeliveryNote(tripId, "Bu Sari", "Jl. Industri 7", null, listOf(DeliveryItem(null, "Kardus", null, 1, null)))
        assertEquals(2, api.listDeliveryNotes(tripId).size)
    }

    @Test
    fun opnameSaveMovesStockAndTheReviewRecordsTheDecision() = runBlocking {
        api.login("GDG001", "gudang123")
        // totalDiff is qtyIn minus qtyOut minus qtyReject: 5 − 2 − 1 = 2.
        val first = api.submitOpname("Rak A", null, listOf(OpnameDraftInput("P1", "Beras", qtyIn = 5, qtyOut = 2, qtyReject = 1)))
        assertEquals(2, first.getInt("totalDiff"))
        // A counted 55 against the system stock of 60 gives −5.
        val second = api.submitOpname("Rak B", "hitung ulang", listOf(Triple("P2", "Minyak", 55)))
        assertEquals(-5, second.getInt("totalDiff"))
        val (session, items) = api.getOpnameDetail(second.getString("id"))
        assertEquals("Rak B", session.area)
        assertEquals(60, items.single().systemStock)
        val log = api.getOpnameLog()
        assertEquals(listOf(5, 2, 1), listOf(log.totalIn, log.totalOut, log.totalReject))
        suspend fun stocks() = api.listAdminProducts().filter { it.id in listOf("P1", "P2") }.map { it.stock }
        // Saving already moves stock. P2 ends at its counted 55 rather than the system's 60, and
        // P1 reflects its +2 difference.
        assertEquals(listOf(42, 55), stocks())

        api.reviewOpname(first.getString("id"), "APPROVED", null)
        api.reviewOpname(second.getString("id"), "REJECTED", "salah rak")
        // Reviews leave stock alone, and a rejection does not roll the save back.
        assertEquals(listOf(42, 55), stocks())
        val rejected = api.getOpnameDetail(second.getString("id")).first
        assertEquals(listOf("Rina Wulandari", "salah rak"), listOf(rejected.reviewedBy, rejected.reviewNote))
        assertTrue(fails { api.reviewOpname(first.getString("id"), "APPROVED", null) }.contains("sudah direview"))
        assertTrue(fails { api.deleteOpname(second.getString("id")) }.contains("sudah direview"))
        // The later session is listed first.
        assertEquals(listOf("REJECTED", "APPROVED"), api.listOpnames(true).map { it.status })
    }

    @Test
    fun productCatalogLookupAndVariants() = runBlocking {
        api.login("GDG001", "gudang123")
        val id = api.createProduct(ProductInput(name = "Gula 1 kg", sku = "GLA-1", barcode = "8990000000042", price = 16000.0, stock = 20))
        assertTrue(fails { api.createProduct(ProductInput(name = "Gula lain", sku = "GLA-1")) }.contains("sudah dipakai"))
        // An update that carries only a price leaves the SKU as it was.
        api.updateProduct(id, ProductInput(price = 17000.0))
        val gula = api.listProducts().first { it.id == id }
        assertEquals(17000.0, gula.price, 0.0)
        assertEquals("GLA-1", gula.sku)
        // An inactive product drops out of listProducts.
        api.updateProduct(id, ProductInput(active = false))
        assertTrue(api.listProducts().none { it.id == id })

        // Lookup resolves both a barcode and a code string to a product, and returns null for an
        // unknown one.
        assertEquals("P1", api.lookupProduct("8990000000011")?.id)
        assertEquals("P3", api.lookupProduct("KPI-200-A")?.id)
        assertNull(api.lookupProduct("tidak-ada"))

        val v = api.createVariant("P3", "Luwak", 90000.0, 2, null)
        assertEquals(listOf("Robusta", "Arabika", "Luwak"), api.listVariants("P3").map { it.name })
        api.deleteVariant(v)
        api.deleteProduct(id)
        // After the new variant and product are deleted, P3 keeps its two variants and the admin
        // list is back to three products.
        assertEquals(2, api.listVariants("P3").size)
        assertEquals(3, api.listAdminProducts().size)
    }

    @Test
    fun posSessionSalesHoldsAndClose() = runBlocking {
        api.login("KSR001", "kasir123")
        val settings = api.getPosSettings()
        assertTrue(settings.taxEnabled && settings.taxRate == 11.0)
        assertNull(api.getPosSession())
        val beras = PosSaleItem("P1", "Beras Premium 5 kg", "BRS-5KG", 75000.0, 2, 150000.0)
        // Checkout is refused until a session is opened.
        assertTrue(fails { api.checkoutPos(listOf(beras), 0.0, 200000.0, "CASH") }.contains("belum dibuka"))
        api.openPosSession(100000.0)
        assertEquals("Ibu Ani", api.listCustomers().single().name)
        val newId = api.createCustomer("Pak Dodi", null, "member", 10.0)
        assertEquals(2, api.listCustomers().size)
        assertTrue(newId.isNotBlank())

        // 150000 − 10000 discount − 5% member (7000) = 133000, + 11% tax (14630) = 147630.
        val sale = api.checkoutPos(listOf(beras), 10000.0, 200000.0, "CASH", 0.0, 0.0, "C1", null, 200000.0)
        // The change is the 200000 paid minus the 147630 total.
        assertEquals(listOf(7000.0, 14630.0, 147630.0, 52370.0),
            listOf("memberDiscount", "tax", "total", "change").map { sale.getDouble(it) })
        // The 2 units sold come off P1's stock.
        assertEquals(38, api.listProducts().first { it.id == "P1" }.stock)
        val minyak = PosSaleItem("P2", "Minyak Goreng 1 L", "MNY-1L", 18000.0, 1, 18000.0)
        // 18000 plus 11% tax (1980) gives 19980, paid as 10000 cash and 9980 QRIS.
        api.checkoutPos(listOf(minyak), 0.0, 19980.0, "SPLIT", 0.0, 0.0, null, null, null, listOf("CASH" to 10000.0, "QRIS" to 9980.0))
        // Ten units of P3 are more than its stock.
        assertTrue(fails { api.checkoutPos(listOf(PosSaleItem("P3", "Kopi", null, 25000.0, 10, 250000.0)), 0.0, 0.0, "QRIS") }
            .contains("tidak cukup"))
        val summary = api.posSummary()
        // Over both sales, the total is 147630 + 19980 = 167610 and cash is 147630 + 10000 =
        // 157630. The non-cash figure is the 9980 QRIS part.
        assertEquals(listOf(2.0, 167610.0, 157630.0, 9980.0), listOf(summary.count.toDouble(), summary.total, summary.cash, summary.nonCash))
        assertEquals(2, api.listPosSales().size)

        val holdId = api.createHold("Pesanan 1 item", JSONObject().put("discount", "0"))
        assertEquals("Pesanan 1 item", api.listHolds().single().label)
        api.deleteHold(holdId)
        assertTrue(api.listHolds().isEmpty())

        val closed = api.closePosSession(260000.0, null)
        // Expected cash is the 100000 opening float plus 157630 of cash sales, 257630. Counting
        // 260000 leaves a difference of 2370.
        assertEquals(257630.0, closed.getDouble("expectedCash"), 0.0)
        assertEquals(2370.0, closed.getDouble("cashDiff"), 0.0)
        assertNull(api.getPosSession())
    }
}
