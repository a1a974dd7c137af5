/*
 * Covers stock opname and product catalogue management through the Operasional hub, with the
 * seeded cashier KSR001 and warehouse head GDG001. The init block resets the server and sets
 * product P1's stock to 10, which every stock figure builds on. A cashier opname is sent through
 * the UI or the API, then reviewAsHead logs in as the head, opens the single submitted opname and
 * approves or rejects it. The catalogue tests add, delete and deactivate products, then read the
 * server state or ApiClient.listProducts to confirm each change.
 */
package com.norremex.app.screens.ops

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.norremex.app.api.ApiClient
import com.norremex.app.api.OpnameDraftInput
import com.norremex.app.freshServer
import com.norremex.app.loginAs
import com.norremex.app.mainActivityRule
import com.norremex.app.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** Stock opname and the product catalogue, through MainActivity against the server from stubs/. */
@RunWith(RobolectricTestRunner::class)
class OpnameProductTest {
    /**
     * ApiClient is built on the application context, so its calls run next to the UI against the
     * same stub server.
     */
    private val api = ApiClient(ApplicationProvider.getApplicationContext<Application>())

    init {
        freshServer()
        // P1 starts at 10: 10 + 5 - 3 - 1 = 11 in the UI test and 10 + 5 = 15 in the API test.
        product("P1").put("stock", 10)
    }

    @get:Rule val app = mainActivityRule()

    /**
     * Finds a product by id in the server state; the trailing !! throws when none matches.
     */
    private fun product(id: String) = StubServer.state().getJSONArray("products").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("id") == id }
    }!!
    /**
     * True when the quoted id appears nowhere in the serialized products array, in any field.
     */
    private fun productGone(id: String) = StubServer.state().getJSONArray("products").toString().contains("\"$id\"").not()
    private fun tap(text: String) = app.onNodeWithText(text).performClick()

    /** Logs in through the login screen and opens the facility [card] once the hub shows [ready]. */
    private fun open(code: String, pass: String, card: String, ready: String = card) {
        app.loginAs(code, pass)
        app.waitForText("Operasional")
        tap("Operasional")
        // ready defaults to the card's own text, so the wait normally targets the card about to be
        // tapped.
        app.waitForText(ready)
        tap(card)
    }

    /** The head opens the only submitted opname and presses [button]. */
    private fun reviewAsHead(button: String) {
        // The catalogue card shows once the head's own roles have replaced the cached ones.
        open("GDG001", "gudang123", "Stock Opname", ready = "Kelola Barang")
        // The count "(1)" in the label means exactly one submitted opname is waiting.
        app.waitForText("Crosscek Opname (1)")
        tap("Crosscek Opname (1)")
        tap("Buka")
        app.waitForText("Beras Premium 5 kg")
        tap(button)
    }

    @Test fun savedOpnameSetsTheStockAndTheApprovalKeepsIt() {
        open("KSR001", "kasir123", "Stock Opname")
        app.waitForText("Beras Premium 5 kg")
        // Index 0 targets the first product row's fields.
        app.onAllNodesWithText("Masuk")[0].performTextInput("5")
        app.onAllNodesWithText("Keluar")[0].performTextInput("3")
        app.onAllNodesWithText("Rusak")[0].performTextInput("1")
        // Waits for 11, the row's result from 10 + 5 - 3 - 1, before sending.
        app.waitForText("11")
        tap("Kirim Opname")
        app.waitForText("Opname terkirim")
        // The server already holds 11 after the submit, before any approval.
        assertEquals(11, product("P1").getInt("stock"))
        // Logs the cashier out through Profil's Keluar button so reviewAsHead can log in as the
        // head.
        tap("Profil")
        app.waitForText("Keluar")
        app.onNodeWithText("Keluar").performScrollTo().performClick()
        reviewAsHead("Setujui")
        app.waitForText("Opname disetujui")
        // Approval leaves the stock set by the submit unchanged.
        assertEquals(11, product("P1").getInt("stock"))
    }

    @Test fun rejectedOpnameKeepsTheSavedStock() {
        runBlocking {
            api.login("KSR001", "kasir123")
            // Submits through the API with only qtyIn = 5, so the submit makes P1 10 + 5 = 15.
            api.submitOpname(null, null, listOf(OpnameDraftInput("P1", "Beras Premium 5 kg", qtyIn = 5)))
        }
        reviewAsHead("Tolak")
        app.waitForText("Opname ditolak")
        assertEquals(15, product("P1").getInt("stock"))
    }

    private fun openCatalogue() {
        open("GDG001", "gudang123", "Kelola Barang")
        app.waitForText("Beras Premium 5 kg")
    }

    @Test fun newProductAppearsInCatalogueAndPos() {
        openCatalogue()
        tap("Tambah Barang")
        app.onNodeWithText("Nama barang *").performTextInput("Gula Pasir 1 kg")
        app.onNodeWithText("Harga jual").performTextInput("16000")
        tap("Simpan Barang")
        app.waitForText("Barang ditambahkan")
        app.waitForText("Gula Pasir 1 kg")
        // The new product must come back from the API with its name and a price of 16000.0.
        assertTrue(runBlocking { api.listProducts() }.any { it.name == "Gula Pasir 1 kg" && it.price == 16000.0 })
    }

    @Test fun deletedProductIsGone() {
        openCatalogue()
        // Index 0 presses the first row's delete button, which opens the confirmation.
        app.onAllNodesWithText("Hapus")[0].performClick()
        app.waitForText("Hapus barang?")
        // The list's buttons also read "Hapus", so only a node inside the dialog is pressed.
        app.onAllNodes(hasText("Hapus") and hasAnyAncestor(isDialog())).onFirst().performClick()
        app.waitForText("Barang dihapus")
        // Waits until no node with the product's name remains on screen.
        app.waitUntil(10_000) { app.onAllNodesWithText("Beras Premium 5 kg").fetchSemanticsNodes().isEmpty() }
        assertTrue(productGone("P1"))
    }

    @Test fun switchedOffProductShowsInactive() {
        openCatalogue()
        app.onAllNodesWithText("Nonaktifkan")[0].performClick()
        app.waitForText("Barang dinonaktifkan")
        app.waitForText("NONAKTIF")
        // Deactivation is stored as active = false.
        assertFalse(product("P1").getBoolean("active"))
    }
}
