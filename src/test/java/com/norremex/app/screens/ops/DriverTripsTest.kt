package com.norremex.app.screens.ops

import android.Manifest
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.norremex.app.api.ApiClient
import com.norremex.app.location.LocationValidator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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

/** Issue 9: the driver's trips and delivery notes against the server from stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class DriverTripsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    val compose = createComposeRule()
    // The host activity of createComposeRule(), for want of a test manifest that declares it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java)) }
    }).around(compose)
    private val messages = mutableListOf<String>()
    private lateinit var api: ApiClient

    @Before fun login() {
        StubServer.start()
        StubServer.reset()
        api = ApiClient(ctx)
        runBlocking { api.login("DRV001", "driver123") }
    }

    private fun open() = compose.setContent { DriverTripsScreen(api, LocationValidator(ctx), { messages += it }) {} }
    private fun waitText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    // The fused location stand-in answers through the main looper, which waitUntil alone leaves paused.
    private fun waitMessage(text: String) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); text in messages }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)
    private fun trip() = StubServer.state().getJSONArray("trips").getJSONObject(0)

    /** Opens the detail of a trip started through the API. */
    private fun openStartedTrip() {
        runBlocking { api.createTrip("Toko Maju Jaya", "L 1234 AB", null) }
        open()
        waitText("Buka Detail")
        tap("Buka Detail")
        waitText("Detail Perjalanan")
    }

    @Test fun startedTripIsListedAssigned() {
        open()
        tap("Mulai Perjalanan Baru")
        type("Tujuan perjalanan *", "Gudang Surabaya")
        tap("Mulai Perjalanan")
        waitMessage("Perjalanan dimulai")
        waitText("Tujuan: Gudang Surabaya")
        waitText("ASSIGNED")
        assertEquals("Gudang Surabaya", trip().getString("destination"))
    }

    @Test fun arrivalAndLocationReachTheServer() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -7.25; longitude = 112.75; accuracy = 8f; time = System.currentTimeMillis()
        }
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        openStartedTrip()
        tap("Kirim Lokasi Terkini")
        waitMessage("Lokasi terkirim")
        tap("Tiba")
        waitMessage("Status diperbarui: ARRIVED")
        assertEquals("ARRIVED", trip().getString("status"))
        assertEquals(-7.25, trip().getDouble("lastLat"), 1e-6)
        assertEquals(112.75, trip().getDouble("lastLng"), 1e-6)
    }

    @Test fun noteWithTwoItemsIsListedThenDelivered() {
        openStartedTrip()
        tap("Buat Surat Jalan")
        type("Nama penerima / tujuan", "Pak Joko")
        type("Nama barang", "Semen")
        type("Qty", "10")
        type("Satuan", "sak")
        tap("+ Tambah Baris")
        type("Nama barang", "Pasir")
        type("Qty", "2")
        tap("Simpan Surat Jalan")
        waitMessage("Surat jalan dibuat")
        waitText("Penerima: Pak Joko")
        waitText("ISSUED")
        compose.onNodeWithText("12").assertExists()
        tap("Tandai Terkirim")
        waitMessage("Ditandai terkirim")
        waitText("DELIVERED")
        val note = StubServer.state().getJSONArray("deliveryNotes").getJSONObject(0)
        assertEquals("DELIVERED", note.getString("status"))
        assertEquals(2, note.getJSONArray("items").length())
    }

    @Test fun tripWithoutDestinationIsRefused() {
        open()
        tap("Mulai Perjalanan Baru")
        tap("Mulai Perjalanan")
        waitMessage("Tujuan wajib diisi")
        assertEquals(0, StubServer.state().getJSONArray("trips").length())
    }
}
