/*
 * Drives the update offer and server notifications through MainActivity against the StubServer.
 * The init block keeps the server's update entry and publishes an optional update with a known APK
 * body, all before the rule builds the activity, so the offer is there on first login. Tests click
 * the offer's buttons, republish the update as mandatory, stop the server mid-flow or read the
 * notification manager's shadow. The server is one shared object, so the test that stops it
 * restarts it in finally.
 */
package com.norremex.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class UpdateAndNotificationsTest {
    /**
     * The bytes cycle through 0 to 250, so a truncated or reordered download fails the byte
     * comparison. For example, index 251 is 0 again and index 300 is 49.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    init {
        freshServer(keepUpdate = true)
        StubServer.publishUpdate(51, "0.9.39", notes = "Perbaikan absen", apk = apk)
    }

    @get:Rule val app = mainActivityRule()

    @Test
    fun optionalUpdateDownloadsTheApkAndOpensTheInstaller() {
        // Allows the activity to request package installs so the flow can reach the installer
        // intent.
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        app.loginAs("EMP001", "123456")
        app.waitForText("Versi terbaru 0.9.39 tersedia")
        app.onNodeWithText("Perbarui Sekarang").performClick()
        var installer: Intent? = null
        // Other started activities (the notification permission request) are passed over.
        app.waitUntil(15_000) {
            installer = shadowOf(app.activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
            installer != null
        }
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // The downloaded APK must sit under the external files dir with the version in its name
        // and match the published bytes exactly.
        val file = File(app.activity.getExternalFilesDir(null), "updates/NorreMex-v0.9.39.apk")
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun skippedUpdateStaysAwayOnTheNextStart() {
        app.loginAs("EMP001", "123456")
        app.waitForText("Nanti saja")
        app.onNodeWithText("Nanti saja").performClick()
        assertFalse(app.hasText("Pembaruan Aplikasi"))
        app.activityRule.scenario.recreate()
        app.waitForText("Budi Santoso")
        // An absence cannot be waited for, so the sleep gives any delayed dialog time to appear
        // before the assertion.
        Thread.sleep(1_000)
        assertFalse(app.hasText("Pembaruan Aplikasi"))
        // The same version made mandatory is offered again, skipped or not.
        StubServer.publishUpdate(51, "0.9.39", mandatory = true)
        app.activityRule.scenario.recreate()
        app.waitForText("Pembaruan ini WAJIB", substring = true)
    }

    @Test
    fun mandatoryUpdateOffersNoSkip() {
        StubServer.publishUpdate(52, "0.9.40", mandatory = true)
        app.loginAs("EMP001", "123456")
        app.waitForText("Pembaruan ini WAJIB", substring = true)
        assertFalse(app.hasText("Nanti saja"))
    }

    @Test
    fun failedDownloadIsReported() {
        app.loginAs("EMP001", "123456")
        app.waitForText("Perbarui Sekarang")
        // The server goes down only after the offer is on screen, so the download itself is what
        // fails.
        StubServer.stop()
        try {
            app.onNodeWithText("Perbarui Sekarang").performClick()
            app.waitForText("Gagal Memperbarui")
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun serverNotificationIsPostedOnceAndMarkedRead() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Drops the update published in init, so no update dialog competes with the notification
        // here.
        StubServer.state().remove("update")
        val nm = shadowOf(application.getSystemService(NotificationManager::class.java))
        app.loginAs("EMP001", "123456")
        app.waitUntil(15_000) { nm.allNotifications.isNotEmpty() }
        val readBy = StubServer.state().getJSONArray("notifications").getJSONObject(0).getJSONArray("readBy")
        // The read mark reaches the server after the notification is posted, so the test waits for
        // readBy to fill.
        app.waitUntil(5_000) { readBy.length() == 1 }
        assertEquals("EMP001", readBy.getString(0))
        app.activityRule.scenario.recreate()
        app.waitForText("Budi Santoso")
        Thread.sleep(1_000)
        app.waitForIdle()
        // After recreation the count is still one, so the same server notification is not posted a
        // second time.
        assertEquals(1, nm.allNotifications.size)
        assertTrue(nm.allNotifications[0].extras.getString("android.title") == "Selamat datang")
    }
}
