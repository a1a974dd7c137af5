package com.norremex.app.screens

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.norremex.app.api.ApiClient
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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

/** Issue 6: the leave and overtime screens against the server from stubs/. */
@RunWith(RobolectricTestRunner::class)
// At most 320dp wide: a wider window loops a text field in a dialog (robolectric#8460).
@Config(qualifiers = "w320dp-h1400dp")
class LeaveOvertimeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    val compose = createAndroidComposeRule<ComponentActivity>()
    // The host activity of the compose rule, for want of a test manifest that declares it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)) }
    }).around(compose)
    private val messages = mutableListOf<String>()
    private lateinit var api: ApiClient

    @Before fun login() {
        StubServer.start()
        StubServer.reset()
        api = ApiClient(compose.activity)
        runBlocking { api.login(CODE, PASS) }
    }

    private fun waitText(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test fun leaveWithPhotoIsListedAndServerHoldsAttachment() {
        compose.setContent { LeaveScreen(api) { messages += it } }
        compose.onNodeWithContentDescription("Ajukan izin").performClick()
        compose.onNodeWithText("Alasan").performTextInput("Demam tinggi")

        // The picker answers with a 40x30 JPEG behind a content URI.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val uri = Uri.parse("content://test.photos/leave.jpg")
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
        compose.onNodeWithText("Pilih / Ambil Foto").performClick()
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("Lampiran").fetchSemanticsNodes().isNotEmpty()
        }

        compose.onNodeWithText("Kirim").performClick()
        waitText("Ajukan Izin/Cuti", present = false)
        waitText("Lampiran foto")
        compose.onNodeWithText("Demam tinggi").assertExists()

        val leave = StubServer.state().getJSONArray("leaves").getJSONObject(0)
        val bytes = Base64.decode(leave.getString("attachment"), Base64.DEFAULT)
        assertEquals(40, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }

    @Test fun overtimeShowsServerMinutes() {
        compose.setContent { OvertimeScreen(api) { messages += it } }
        compose.onNodeWithContentDescription("Ajukan lembur").performClick()
        compose.onNodeWithText("Mulai").performTextInput("17:00")
        compose.onNodeWithText("Selesai").performTextInput("19:30")
        compose.onNodeWithText("Kirim").performClick()
        waitText("150 menit")
        assertEquals("Pengajuan lembur terkirim • 150 menit", messages.last())
    }

    @Test fun refusedRequestShowsServerMessageAndKeepsDialog() {
        compose.setContent { OvertimeScreen(api) { messages += it } }
        compose.onNodeWithContentDescription("Ajukan lembur").performClick()
        compose.onNodeWithText("Mulai").performTextInput("19:00")
        compose.onNodeWithText("Selesai").performTextInput("17:00")
        compose.onNodeWithText("Kirim").performClick()
        compose.waitUntil(10_000) { messages.isNotEmpty() }
        assertEquals("Jam selesai harus setelah jam mulai.", messages.last())
        compose.onNodeWithText("Ajukan Lembur").assertExists()
        assertTrue(StubServer.state().getJSONArray("overtime").length() == 0)
    }
}
