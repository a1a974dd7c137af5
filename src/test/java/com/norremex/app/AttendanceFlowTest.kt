/*
 * Robolectric tests that drive the attendance flow through MainActivity's screens against the stub
 * server. They log in, record a face, then check in and out. Each test sets the GPS fix, the
 * camera picture and the server clock before acting. It then checks both the texts shown on screen
 * and the attendance records in the server's JSON state. The init block prepares server, camera,
 * permissions and clock before the activity rule is created.
 */
package com.norremex.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.norremex.app.screens.shortTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.ShadowImageCapture
import stubs.server.StubServer

/**
 * Kotlin runs the property initialisers and the init block in declaration order, so the setup
 * below is done before `app` builds the rule.
 */
@RunWith(RobolectricTestRunner::class)
class AttendanceFlowTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()

    init {
        freshServer()
        ShadowImageCapture.reset()
        // Face A is used both to enroll and to check in unless a test switches it, so verification
        // matches by default.
        ShadowImageCapture.setPictureResource("faces/face_a.jpg")
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // 07:45 on the current working day in the server zone, an on-time check-in unless a test
        // moves the clock.
        StubServer.clock = { serverTimeToday(7, 45) }
    }

    @get:Rule val app = mainActivityRule()

    /**
     * Each test calls this before logging in, so a fix is already there when the check-in screen
     * asks for a location.
     */
    private fun setLocation(mock: Boolean = false) = simulateFix(application, -6.175400, 106.827160, mock)

    private fun waitUntilReady(label: String) {
        try {
            // Waits for a matching node that is also enabled, because the action buttons can
            // appear before they are enabled. A timeout fails with the current screen texts.
            app.waitUntil(20_000) { app.onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$label\" not ready; the screen shows: ${app.screenTexts()}", e)
        }
    }

    private fun pressWhenReady(label: String) {
        waitUntilReady(label)
        // onNodeWithText requires exactly one matching node, so the label must be unique on the
        // screen.
        app.onNodeWithText(label).performClick()
    }

    /** Logs in and records the face from the home tab's first check-in. */
    private fun loginAndEnroll() {
        // These are the employee code and password of the seeded account that the server's state
        // is reset to.
        app.loginAs("EMP001", "123456")
        pressWhenReady("Absen Masuk")
        pressWhenReady("Rekam Sample Wajah")
        app.waitForText("Wajah Berhasil Direkam")
    }

    private fun checkIn() {
        pressWhenReady("Absen Masuk")
        pressWhenReady("Verifikasi & Absen")
    }

    @Test
    fun enrolledFaceChecksInInsideTheRadius() {
        setLocation()
        loginAndEnroll()
        checkIn()
        app.waitForText("Absen Masuk Berhasil")
        // A fresh server has no attendance, so index 0 is the record this check-in created.
        val rec = StubServer.state().getJSONArray("attendance").getJSONObject(0)
        assertEquals("HADIR", rec.getString("status"))
        // The shown time is derived from the server's timestamp, not the device clock.
        app.waitForText("Masuk: ${shortTime(rec.getString("serverTimestamp"))}")
        app.waitForText("Absen Keluar")
    }

    @Test
    fun lateCheckInShowsTheLateWarning() {
        setLocation()
        // With the clock at 09:15, the expected "Terlambat 75 menit" is 09:15 less a 08:00 start.
        StubServer.clock = { serverTimeToday(9, 15) }
        loginAndEnroll()
        checkIn()
        app.waitForText("Absen Masuk — Terlambat")
        assertTrue(app.hasText("Terlambat 75 menit", substring = true))
    }

    @Test
    fun mockLocationIsRefused() {
        setLocation(mock = true)
        loginAndEnroll()
        checkIn()
        app.waitForText("Lokasi mock terdeteksi")
        // A refused mock fix must leave the server's attendance list empty.
        assertEquals(0, StubServer.state().getJSONArray("attendance").length())
    }

    @Test
    fun offlineDayIsQueuedAndSyncedWithItsScanTimes() {
        setLocation()
        loginAndEnroll()
        // Stopped after enrolling, so the face is stored but the check-in cannot reach the server.
        StubServer.stop()
        // `before` and `after` bracket the offline scans. The synced records must carry times
        // inside this span.
        val before = System.currentTimeMillis()
        try {
            checkIn()
            app.waitForText("Absensi Tersimpan di HP")
            app.waitForText("1 absensi menunggu dikirim")
            // The queued check-in counts as done, so the check-out can be scanned offline too.
            app.waitForText("(menunggu dikirim)", substring = true)
            pressWhenReady("Absen Keluar")
            pressWhenReady("Verifikasi & Absen")
            app.waitForText("2 absensi menunggu dikirim")
            app.waitForText("Absensi hari ini lengkap")
            // Lets the home tab's reload (and its failed sync) finish while the server is away.
            Thread.sleep(1_500)
            app.waitForIdle()
        } finally {
            // Restarted in finally, so the server comes back even if a step in the try fails.
            StubServer.start()
        }
        val after = System.currentTimeMillis()
        // The server clock is moved three hours ahead, so an `at` inside before..after can only
        // come from the scan times kept on the phone.
        StubServer.clock = { System.currentTimeMillis() + 3 * 3_600_000L }
        app.onNodeWithText("2 absensi menunggu dikirim").performClick()
        app.waitForText("Absensi Offline Terkirim")
        val records = StubServer.state().getJSONArray("attendance").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Both queued scans arrive, the check-in before the check-out.
        assertEquals(listOf("CHECK_IN", "CHECK_OUT"), records.map { it.getString("type") })
        assertTrue(records.all { it.getBoolean("offlineSync") && it.getLong("at") in before..after })
    }

    @Test
    fun sessionRevokedAtSubmitShowsTheReasonAtLogin() {
        setLocation()
        loginAndEnroll()
        pressWhenReady("Absen Masuk")
        waitUntilReady("Verifikasi & Absen")
        // The token is revoked while the face is verified, so the submit that follows is refused.
        val faces = StubServer.state().getJSONObject("faces")
        // The faces object is replaced by a copy whose optJSONObject revokes EMP001's token on
        // every lookup. Looking up the face during verification therefore ends the session before
        // the submit.
        StubServer.state().put("faces", object : JSONObject(faces.toString()) {
            override fun optJSONObject(name: String): JSONObject? = super.optJSONObject(name).also { StubServer.revokeToken("EMP001") }
        })
        app.onNodeWithText("Verifikasi & Absen").performClick()
        // A revoked session sends the app back to the login screen, identified by its "Kode
        // Karyawan" field.
        app.waitForText("Kode Karyawan")
        Thread.sleep(1_000)
        app.waitForIdle()
        // The message carries the screen's texts, so a failure shows what was on screen instead.
        assertTrue(app.screenTexts().toString(), app.hasText("Sesi Berakhir"))
    }

    @Test
    fun anotherFaceIsNotAccepted() {
        setLocation()
        loginAndEnroll()
        // Switched only after enrolling face A, so verification compares face B with a different
        // stored face.
        ShadowImageCapture.setPictureResource("faces/face_b.jpg")
        checkIn()
        app.waitForText("Wajah Tidak Cocok")
        // A rejected face must leave the server's attendance list empty.
        assertEquals(0, StubServer.state().getJSONArray("attendance").length())
    }
}
