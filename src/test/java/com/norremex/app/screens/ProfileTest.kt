/*
 * Drives the Profil tab as the seeded employee EMP001 and checks outcomes against the stub server
 * and Robolectric shadows. openProfile logs in, opens the tab and waits for a text that shows the
 * part under test has loaded. The tests cover a password change (wrong current password, then the
 * right one, confirmed by an API login with the new one), a photo upload, switching quick login
 * off, and the check-in reminder. The reminder test pins the server clock, reads the alarm from
 * the shadow AlarmManager and fires the receiver by hand. It then stops the server to show that
 * the saved shift and the alarm survive a failed fetch.
 */
package com.norremex.app.screens

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.norremex.app.api.ApiClient
import com.norremex.app.biometric.BiometricPrefs
import com.norremex.app.freshServer
import com.norremex.app.hasText
import com.norremex.app.loginAs
import com.norremex.app.mainActivityRule
import com.norremex.app.pickImage
import com.norremex.app.reminder.AttendanceReminderReceiver
import com.norremex.app.reminder.ReminderPrefs
import com.norremex.app.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

// Seeded account of the server from stubs/.
private const val CODE = "EMP001"
private const val PASS = "123456"

/** The Profil tab, its password, photo, quick-login switch and reminders, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Runs before the rule field is initialized, because Kotlin keeps declaration order, so each
     * test starts from a reset server.
     */
    init {
        freshServer()
    }

    @get:Rule val app = mainActivityRule()

    /** Logs in through the login screen and opens the Profil tab once it has loaded [ready]. */
    private fun openProfile(ready: String = "Ubah") {
        app.loginAs(CODE, PASS)
        app.waitForText("Budi Santoso")
        app.onNodeWithText("Profil").performClick()
        app.waitForText(ready)
    }

    @Test fun passwordChangeWrongThenRight() {
        openProfile()
        app.onNodeWithText("Ubah").performScrollTo().performClick()
        app.onNodeWithText("Password saat ini").performTextInput("salah-sekali")
        app.onNodeWithText("Password baru").performTextInput("rahasia-baru")
        app.onNodeWithText("Simpan").performClick()
        app.waitForText("Password lama salah.")
        // After the refusal, the success title must not have appeared.
        assertFalse(app.hasText("Password Diperbarui"))

        // Only the current-password field is replaced; "Password baru" still holds "rahasia-baru"
        // from the first attempt.
        app.onNodeWithText("Password saat ini").performTextReplacement(PASS)
        app.onNodeWithText("Simpan").performClick()
        app.waitForText("Password Diperbarui")
        // The test relies on this API login with the new password completing without an exception.
        runBlocking { ApiClient(app.activity).login(CODE, "rahasia-baru") }
    }

    @Test fun newPhotoReachesServer() {
        openProfile("Ganti")
        app.pickImage("Ganti", Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888))
        app.waitForText("Foto Profil Diperbarui")
        // optString returns an empty string for a missing field, so this passes only when the
        // server stored a photo.
        assertTrue(employee().optString("photoBase64").isNotEmpty())
    }

    @Test fun quickLoginSwitchOffClearsSavedLogin() {
        // Quick login is enabled and credentials saved before the profile opens, so the switch
        // click has a saved login to clear.
        val bio = BiometricPrefs(ApplicationProvider.getApplicationContext())
        bio.setEnabled(true)
        bio.saveCredentials(CODE, PASS)
        openProfile("Login Biometrik")
        // The first toggleable node on the screen is taken to be the quick-login switch.
        app.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        assertFalse(bio.isEnabled)
        assertFalse(bio.hasCredentials())
    }

    @Test fun leadPlusFiveMovesAlarmAndFiringShowsCheckIn() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // With check-out reminders off, the check-in alarm should be the only one, which single()
        // below requires.
        ReminderPrefs(ctx).remindCheckout = false
        // A Monday, a work day of the seeded shift: the profile then schedules from it.
        StubServer.clock = { LocalDate.of(2025, 1, 6).atTime(10, 0).atZone(StubServer.zone).toInstant().toEpochMilli() }
        val alarms = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        openProfile("+5")
        app.waitUntil(10_000) { alarms.scheduledAlarms.isNotEmpty() }
        // single() throws when there are zero alarms or more than one, so this also asserts
        // exactly one alarm.
        val before = alarms.scheduledAlarms.single().triggerAtMs

        app.onNodeWithText("+5").performScrollTo().performClick()
        app.waitForIdle()
        val after = alarms.scheduledAlarms.single()
        // Five minutes earlier, or the next day when that moment has passed.
        assertEquals(5 * 60_000L, Math.floorMod(before - after.triggerAtMs, 86_400_000L))

        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Calls onReceive directly with the intent held by the alarm's PendingIntent, instead of
        // waiting for the trigger time.
        AttendanceReminderReceiver().onReceive(ctx, shadowOf(after.operation).savedIntent)
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Waktunya Absen Masuk", shown.extras.getString(Notification.EXTRA_TITLE))
        // Firing the reminder still leaves exactly one alarm scheduled.
        assertEquals(1, alarms.scheduledAlarms.size)

        // A profile that can't be fetched keeps the saved shift and its alarm.
        StubServer.stop()
        try {
            // Leaving and re-entering Profil makes it load again while the server is down.
            app.onNodeWithText("Riwayat").performClick()
            app.onNodeWithText("Profil").performClick()
            // Waits for the "-" placeholder, then sleeps 1.5 s and idles so pending work settles
            // before the saved values are read.
            app.waitForText("-")
            Thread.sleep(1_500)
            app.waitForIdle()
        } finally {
            // Restarted in finally, so the server runs again even when a wait above fails.
            StubServer.start()
        }
        // The shift start saved earlier, 08:00, is kept after the failed fetch.
        assertEquals("08:00", ReminderPrefs(ctx).lastStartHm())
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    /**
     * Looks up the seeded employee by code in the server state; first throws if no employee has
     * that code.
     */
    private fun employee() = StubServer.state().getJSONArray("employees").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("code") == CODE }
    }
}
