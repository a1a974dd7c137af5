/*
 * Drives the driver's trip and delivery-note screens as the seeded driver DRV001 through the
 * Operasional hub. open logs in, runs an optional step with the session saved, checks the hub
 * shows no other staff cards, and enters the trips screen. openStartedTrip uses that step to
 * create a trip through ApiClient, then opens its detail. Tests start a trip from the form, send a
 * simulated GPS fix and mark arrival, build a two-row delivery note and mark it delivered, and
 * have a trip without a destination refused. Results are checked both on screen and in the
 * server's trips and deliveryNotes arrays.
 */
package com.norremex.app.screens.ops

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.norremex.app.api.ApiClient
import com.norremex.app.freshServer
import com.norremex.app.hasText
import com.norremex.app.loginAs
import com.norremex.app.mainActivityRule
import com.norremex.app.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** The driver's trips and delivery notes, through MainActivity against the server from stubs/. */
@RunWith(RobolectricTestRunner::class)
class DriverTripsTest {
    /**
     * The application context is shared by the API client and the permission and location shadows.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Resets the server before the rule field below is built, because Kotlin initializes in
     * declaration order.
     */
    init { freshServer() }

    @get:Rule val app = mainActivityRule()

    /** Logs in as the seeded driver; [before] runs with the session saved, before the trips open. */
    private fun open(before: () -> Unit = {}) {
        app.loginAs("DRV001", "driver123")
        app.waitForText("Operasional")
        // Runs after login but before the trips list opens, so anything created here is already on
        // the server when the list loads.
        before()
        tap("Operasional")
        app.waitForText("Perjalanan & Surat Jalan")
        // The hub shows the driver's card only.
        assertEquals(listOf(false, false, false), listOf("Stock Opname", "Kelola Barang", "POS Kasir").map { app.hasText(it) })
        tap("Perjalanan & Surat Jalan")
        app.waitForText("Mulai Perjalanan Baru")
    }
    // The fused location stand-in answers through the main looper, which waitUntil alone leaves paused.
    private fun waitMessage(text: String) = app.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); app.hasText(text) }
    private fun tap(text: String) = app.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) = app.onNodeWithText(field).performTextInput(text)
    /**
     * Takes the first trip in the server's trips array; the tests create at most one.
     */
    private fun trip() = StubServer.state().getJSONArray("trips").getJSONObject(0)

    /** Opens the detail of a trip started through the API. */
    private fun openStartedTrip() {
        // The third createTrip argument is passed as null; the trip is made with the saved session
        // before the screen loads.
        open { runBlocking { ApiClient(ctx).createTrip("Toko Maju Jaya", "L 1234 AB", null) } }
        app.waitForText("Buka Detail")
        tap("Buka Detail")
        app.waitForText("Detail Perjalanan")
    }

    @Test fun startedTripIsListedAssigned() {
        open()
        tap("Mulai Perjalanan Baru")
        type("Tujuan perjalanan *", "Gudang Surabaya")
        tap("Mulai Perjalanan")
        app.waitForText("Perjalanan dimulai")
        app.waitForText("Tujuan: Gudang Surabaya")
        app.waitForText("ASSIGNED")
        // The server stored the destination typed into the form.
        assertEquals("Gudang Surabaya", trip().getString("destination"))
    }

    @Test fun arrivalAndLocationReachTheServer() {
        // The location permission and the GPS fix are set before the screen opens, so the location
        // request is allowed and has a fix to return.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -7.25; longitude = 112.75; accuracy = 8f; time = System.currentTimeMillis()
        }
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        openStartedTrip()
        tap("Kirim Lokasi Terkini")
        // Uses waitMessage instead of waitForText because the location answer arrives through the
        // main looper.
        waitMessage("Lokasi terkirim")
        tap("Tiba")
        app.waitForText("Status diperbarui: ARRIVED")
        assertEquals("ARRIVED", trip().getString("status"))
        // The coordinates are compared within 1e-6 of the simulated fix.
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
        app.waitForText("Surat jalan dibuat")
        app.waitForText("Penerima: Pak Joko")
        app.waitForText("ISSUED")
        // 12 is 10 + 2, the quantities of the two rows together.
        app.onNodeWithText("12").assertExists()
        tap("Tandai Terkirim")
        app.waitForText("Ditandai terkirim")
        app.waitForText("DELIVERED")
        val note = StubServer.state().getJSONArray("deliveryNotes").getJSONObject(0)
        assertEquals("DELIVERED", note.getString("status"))
        // Both rows reached the server as items of the note.
        assertEquals(2, note.getJSONArray("items").length())
    }

    @Test fun tripWithoutDestinationIsRefused() {
        open()
        tap("Mulai Perjalanan Baru")
        tap("Mulai Perjalanan")
        app.waitForText("Tujuan wajib diisi")
        // The refusal happens before anything is stored, so the trips array stays at length 0.
        assertEquals(0, StubServer.state().getJSONArray("trips").length())
    }
}
