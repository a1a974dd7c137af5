package com.norremex.app.screens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norremex.app.api.ApiClient
import com.norremex.app.biometric.BiometricPrefs
import com.norremex.app.reminder.AttendanceReminderReceiver
import com.norremex.app.reminder.ReminderPrefs
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

// Seeded account of the server from stubs/.
private const val CODE = "EMP001"
private const val PASS = "123456"

/** Issue 7: the profile screen, its password, photo, quick-login switch and reminders. */
@RunWith(RobolectricTestRunner::class)
// At most 320dp wide: a wider window loops a text field in a dialog (robolectric#8460).
@Config(qualifiers = "w320dp-h1400dp")
class ProfileTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    val compose = createAndroidComposeRule<ComponentActivity>()
    // The host activity of the compose rule, for want of a test manifest that declares it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)) }
    }).around(compose)
    private val notices = mutableListOf<Pair<Boolean, String>>()
    private lateinit var api: ApiClient
    private lateinit var bio: BiometricPrefs

    @Before fun login() {
        StubServer.start()
        StubServer.reset()
        api = ApiClient(compose.activity)
        bio = BiometricPrefs(compose.activity)
        runBlocking { api.login(CODE, PASS) }
    }

    private fun show() = compose.setContent {
        ProfileScreen(api, bio, { ok, title, _ -> notices += ok to title }, {}, {})
    }

    private fun waitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun passwordChangeWrongThenRight() {
        show()
        compose.onNodeWithText("Ubah").performScrollTo().performClick()
        compose.onNodeWithText("Password saat ini").performTextInput("salah-sekali")
        compose.onNodeWithText("Password baru").performTextInput("rahasia-baru")
        compose.onNodeWithText("Simpan").performClick()
        waitText("Password lama salah.")
        assertTrue(notices.isEmpty())

        compose.onNodeWithText("Password saat ini").performTextReplacement(PASS)
        compose.onNodeWithText("Simpan").performClick()
        compose.waitUntil(10_000) { notices.isNotEmpty() }
        assertEquals(true to "Password Diperbarui", notices.last())
        runBlocking { ApiClient(compose.activity).login(CODE, "rahasia-baru") }
    }

    @Test fun newPhotoReachesServer() {
        show()
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val uri = Uri.parse("content://test.photos/me.jpg")
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
        compose.onNodeWithText("Ganti").performClick()
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitUntil(10_000) { notices.isNotEmpty() }
        assertEquals(true to "Foto Profil Diperbarui", notices.last())
        assertTrue(employee().optString("photoBase64").isNotEmpty())
    }

    @Test fun quickLoginSwitchOffClearsSavedLogin() {
        bio.setEnabled(true)
        bio.saveCredentials(CODE, PASS)
        show()
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        assertFalse(bio.isEnabled)
        assertFalse(bio.hasCredentials())
    }

    @Test fun leadPlusFiveMovesAlarmAndFiringShowsCheckIn() {
        val ctx = compose.activity
        ReminderPrefs(ctx).remindCheckout = false
        // A Monday, a work day of the seeded shift: the profile then schedules from it.
        StubServer.clock = { LocalDate.of(2025, 1, 6).atTime(10, 0).atZone(StubServer.zone).toInstant().toEpochMilli() }
        val alarms = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        show()
        compose.waitUntil(10_000) { alarms.scheduledAlarms.isNotEmpty() }
        val before = alarms.scheduledAlarms.single().triggerAtMs

        compose.onNodeWithText("+5").performScrollTo().performClick()
        compose.waitForIdle()
        val after = alarms.scheduledAlarms.single()
        // Five minutes earlier, or the next day when that moment has passed.
        assertEquals(5 * 60_000L, Math.floorMod(before - after.triggerAtMs, 86_400_000L))

        shadowOf(ctx.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AttendanceReminderReceiver().onReceive(ctx, shadowOf(after.operation).savedIntent)
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Waktunya Absen Masuk", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    private fun employee() = StubServer.state().getJSONArray("employees").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("code") == CODE }
    }
}
