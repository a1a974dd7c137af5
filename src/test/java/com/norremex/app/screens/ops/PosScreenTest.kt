/*
 * Drives the POS cashier screen as the seeded cashier KSR001 and checks totals on screen and rows
 * in the stub server. show logs in, optionally opens a session through ApiClient, and opens POS
 * Kasir. waitText matches substrings and can also wait for text to vanish. click waits for its
 * target and scrolls to it by default. scan opens the barcode dialog, types a code and searches.
 * The tests cover a cash sale with a variant, change and the close-session difference; an unknown
 * barcode and a held cart; and a member discount paid by QRIS.
 */
package com.norremex.app.screens.ops

import android.app.Application
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.norremex.app.api.ApiClient
import com.norremex.app.freshServer
import com.norremex.app.loginAs
import com.norremex.app.mainActivityRule
import com.norremex.app.waitForText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** The POS cashier screen, through MainActivity against the server from stubs/, as the seeded cashier. */
@RunWith(RobolectricTestRunner::class)
class PosScreenTest {
    init { freshServer() }

    @get:Rule val rule = mainActivityRule()

    private fun show(openFirst: Boolean = true) {
        rule.loginAs("KSR001", "kasir123")
        rule.waitForText("Operasional")
        // Opens a session with 0.0 cash before the screen loads, so POS starts on scanning instead
        // of the session start.
        if (openFirst) runBlocking { ApiClient(ApplicationProvider.getApplicationContext<Application>()).openPosSession(0.0) }
        click("Operasional", scroll = false)
        click("POS Kasir")
        waitText(if (openFirst) "Scan Barcode" else "Mulai Sesi Kasir")
    }

    private fun waitText(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        // substring = true lets a partial line match, and comparing with present allows waiting
        // for text to disappear.
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun click(text: String, scroll: Boolean = true) {
        waitText(text)
        // scroll can be turned off because performScrollTo fails on nodes without a scrollable
        // ancestor.
        rule.onNodeWithText(text).let { if (scroll) it.performScrollTo() else it }.performClick()
    }

    /**
     * Replacement rather than input, so each new code overwrites the previous one in the field.
     */
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)

    private fun scan(code: String) {
        click("Scan Barcode")
        type("Barcode / SKU", code)
        click("Cari", scroll = false)
    }

    private fun row(table: String, id: String): JSONObject =
        StubServer.state().getJSONArray(table).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id } }

    @Test fun cashSaleShowsChangeLowersStockAndCloseShowsDifference() {
        show(openFirst = false)
        click("Mulai Sesi Kasir")
        waitText("Scan Barcode")
        scan("8990000000028")
        waitText("Rp 18.000 × 1 = Rp 18.000")
        // The coffee has variants: the cashier picks one.
        scan("8990000000035")
        click("Robusta • Rp 25.000 • Stok 4", scroll = false)
        waitText("Rp 25.000 × 1 = Rp 25.000")

        // 18000 + 25000 = 43000, + 11% tax (4730) = 47730; 100000 cash leaves 52270.
        click("Bayar")
        type("Uang diterima (Rp)", "100000")
        click("Proses Pembayaran")
        waitText("Transaksi Berhasil")
        waitText("Kembalian: Rp 52.270")
        // P2's stock is expected to be 59 after one unit is sold.
        assertEquals(59, row("products", "P2").getInt("stock"))
        // The Robusta variant's stock falls from the picker's "Stok 4" to 3.
        assertEquals(3, row("variants", "V1").getInt("stock"))

        click("Transaksi Baru", scroll = false)
        click("Tutup Sesi")
        type("Kas dihitung (Rp)", "50000")
        click("Tutup Sesi Sekarang")
        // The counted 50000 minus the expected 47730 gives the difference of 2270.
        waitText("Kas seharusnya Rp 47.730 • Selisih Rp 2.270")
        waitText("Mulai Sesi Kasir")
    }

    @Test fun unknownBarcodeIsRefusedAndHeldCartIsRestored() {
        show()
        scan("0000000000000")
        rule.waitForText("Produk tidak ditemukan")
        // The field is used again without calling scan, so the dialog is expected to stay open
        // after the refusal.
        type("Barcode / SKU", "8990000000028")
        click("Cari", scroll = false)
        waitText("Rp 18.000 × 1 = Rp 18.000")

        click("Tahan")
        // Holding the order clears the cart, so its line must disappear.
        waitText("Rp 18.000 × 1 = Rp 18.000", present = false)
        click("Ditahan (1)")
        click("Pesanan 1 item", scroll = false)
        waitText("Rp 18.000 × 1 = Rp 18.000")
        // Restoring the held order removes it from the server's holds.
        rule.waitUntil(10_000) { StubServer.state().getJSONArray("holds").length() == 0 }
    }

    @Test fun memberDiscountIsShownAndCharged() {
        show()
        scan("8990000000011")
        waitText("Rp 75.000 × 1 = Rp 75.000")
        click("Pilih")
        click("Ibu Ani • member • diskon 5%")
        // 5% of 75000 = 3750; 11% tax on 71250 = 7838; total 79088.
        waitText("-Rp 3.750")
        waitText("Rp 79.088")

        click("Bayar")
        // QRIS is chosen, so no cash amount is typed before processing.
        click("📱 QRIS")
        click("Proses Pembayaran")
        waitText("Transaksi Berhasil")
        val sale = StubServer.state().getJSONArray("sales").getJSONObject(0)
        // The stored sale records customer C1, the 3750 discount and the 79088 total shown on
        // screen.
        assertEquals(listOf("C1", 3750.0, 79088.0), listOf(sale.getString("customerId"), sale.getDouble("memberDiscount"), sale.getDouble("total")))
    }
}
