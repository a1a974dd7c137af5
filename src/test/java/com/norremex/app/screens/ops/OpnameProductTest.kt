package com.norremex.app.screens.ops

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.norremex.app.api.ApiClient
import com.norremex.app.api.MeResponse
import com.norremex.app.api.OpnameDraftInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

/** Issue 10: stock opname and the product catalogue against the server from stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class OpnameProductTest {
    val compose = createComposeRule()
    // The host activity of createComposeRule(), for want of a test manifest that declares it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val ctx = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }).around(compose)
    private val api = ApiClient(ApplicationProvider.getApplicationContext<Application>())
    private val messages = mutableListOf<String>()

    @Before fun seed() {
        StubServer.start()
        StubServer.reset()
        product("P1").put("stock", 10)
    }

    private fun product(id: String) = StubServer.state().getJSONArray("products").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("id") == id }
    }!!
    private fun productGone(id: String) = StubServer.state().getJSONArray("products").toString().contains("\"$id\"").not()
    private fun login(code: String, pass: String): MeResponse = runBlocking { api.login(code, pass); api.getMe() }
    private fun waitText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitMessage(text: String) = compose.waitUntil(10_000) { text in messages }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /** The head opens the only submitted opname and presses [button]. */
    private fun reviewAsHead(me: MutableState<MeResponse>, button: String) {
        me.value = login("GDG001", "gudang123")
        waitText("Crosscek Opname (1)")
        tap("Crosscek Opname (1)")
        tap("Buka")
        waitText("Beras Premium 5 kg")
        tap(button)
    }

    private fun openOpname(code: String, pass: String): MutableState<MeResponse> {
        val me = mutableStateOf(login(code, pass))
        compose.setContent { key(me.value) { OpnameScreen(api, me.value, { messages += it }) {} } }
        return me
    }

    @Test fun approvedOpnameSetsTheStock() {
        val me = openOpname("KSR001", "kasir123")
        waitText("Beras Premium 5 kg")
        compose.onAllNodesWithText("Masuk")[0].performTextInput("5")
        compose.onAllNodesWithText("Keluar")[0].performTextInput("3")
        compose.onAllNodesWithText("Rusak")[0].performTextInput("1")
        waitText("11")
        tap("Kirim Opname")
        waitMessage("Opname terkirim")
        assertEquals(10, product("P1").getInt("stock"))
        reviewAsHead(me, "Setujui")
        waitMessage("Opname disetujui")
        assertEquals(11, product("P1").getInt("stock"))
    }

    @Test fun rejectedOpnameLeavesTheStock() {
        login("KSR001", "kasir123")
        runBlocking { api.submitOpname(null, null, listOf(OpnameDraftInput("P1", "Beras Premium 5 kg", qtyIn = 5))) }
        val me = openOpname("KSR001", "kasir123")
        reviewAsHead(me, "Tolak")
        waitMessage("Opname ditolak")
        assertEquals(10, product("P1").getInt("stock"))
    }

    private fun openCatalogue() {
        val me = login("GDG001", "gudang123")
        compose.setContent { ProductAdminScreen(api, me, { messages += it }) {} }
        waitText("Beras Premium 5 kg")
    }

    @Test fun newProductAppearsInCatalogueAndPos() {
        openCatalogue()
        tap("Tambah Barang")
        compose.onNodeWithText("Nama barang *").performTextInput("Gula Pasir 1 kg")
        compose.onNodeWithText("Harga jual").performTextInput("16000")
        tap("Simpan Barang")
        waitMessage("Barang ditambahkan")
        waitText("Gula Pasir 1 kg")
        assertTrue(runBlocking { api.listProducts() }.any { it.name == "Gula Pasir 1 kg" && it.price == 16000.0 })
    }

    @Test fun deletedProductIsGone() {
        openCatalogue()
        compose.onAllNodesWithText("Hapus")[0].performClick()
        waitText("Hapus barang?")
        compose.onAllNodes(hasText("Hapus") and hasAnyAncestor(isDialog())).onFirst().performClick()
        waitMessage("Barang dihapus")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Beras Premium 5 kg").fetchSemanticsNodes().isEmpty() }
        assertTrue(productGone("P1"))
    }

    @Test fun switchedOffProductShowsInactive() {
        openCatalogue()
        compose.onAllNodesWithText("Nonaktifkan")[0].performClick()
        waitMessage("Barang dinonaktifkan")
        waitText("NONAKTIF")
        assertFalse(product("P1").getBoolean("active"))
    }
}
