/*
 * Drives the leave (Izin) and overtime (Lembur) tabs as the seeded employee, then checks both the
 * screen and the stub server's stored state. Every test starts in openDialog, which logs in,
 * switches tab and opens the request dialog through its button's content description. The overtime
 * helper then fills the start and end fields and submits. The leave test attaches a picked bitmap
 * and decodes the stored attachment back. The overtime tests check the minutes the server reports,
 * and that a refused request keeps the dialog open with nothing stored.
 */
package com.norremex.app.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.norremex.app.freshServer
import com.norremex.app.loginAs
import com.norremex.app.mainActivityRule
import com.norremex.app.pickImage
import com.norremex.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** The leave and overtime tabs, through MainActivity against the server from stubs/. */
@RunWith(RobolectricTestRunner::class)
class LeaveOvertimeTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the server is
     * reset before the activity rule below is built.
     */
    init {
        freshServer()
    }

    @get:Rule val app = mainActivityRule()

    /** Logs in as the seeded employee, opens [tab] and its request dialog by [fab]. */
    private fun openDialog(tab: String, fab: String) {
        app.loginAs("EMP001", "123456")
        app.waitForText("Budi Santoso")
        app.onNodeWithText(tab).performClick()
        // Waits up to 10 s for the button to reach the semantics tree, because
        // onNodeWithContentDescription fails at once when no node matches.
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription(fab).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription(fab).performClick()
    }

    private fun overtime(start: String, end: String) {
        openDialog("Lembur", "Ajukan lembur")
        app.onNodeWithText("Mulai").performTextInput(start)
        app.onNodeWithText("Selesai").performTextInput(end)
        app.onNodeWithText("Kirim").performClick()
    }

    @Test fun leaveWithPhotoIsListedAndServerHoldsAttachment() {
        openDialog("Izin", "Ajukan izin")
        app.onNodeWithText("Alasan").performTextInput("Demam tinggi")

        // The picker answers with a 40x30 photo.
        app.pickImage("Pilih / Ambil Foto", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        // The "Lampiran" preview appearing shows the picked image was taken into the form before
        // it is sent.
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription("Lampiran").fetchSemanticsNodes().isNotEmpty() }

        app.onNodeWithText("Kirim").performClick()
        // The dialog's title disappearing marks the dialog as closed after the submit.
        app.waitUntil(10_000) { app.onAllNodesWithText("Ajukan Izin/Cuti").fetchSemanticsNodes().isEmpty() }
        app.waitForText("Lampiran foto")
        app.onNodeWithText("Demam tinggi").assertExists()

        // The first stored leave is decoded from Base64 back into an image; width 40 means the
        // server holds a picture as wide as the picked 40x30 bitmap.
        val leave = StubServer.state().getJSONArray("leaves").getJSONObject(0)
        val bytes = Base64.decode(leave.getString("attachment"), Base64.DEFAULT)
        assertEquals(40, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }

    @Test fun overtimeShowsServerMinutes() {
        overtime("17:00", "19:30")
        // 17:00 to 19:30 is 2 h 30 min = 150 minutes, which is expected both in the confirmation
        // and in the list row.
        app.waitForText("Pengajuan lembur terkirim • 150 menit")
        app.waitForText("17:00 – 19:30  •  150 menit")
    }

    @Test fun refusedRequestShowsServerMessageAndKeepsDialog() {
        // The end is before the start, so the server's refusal should appear, the dialog title
        // should remain, and the overtime array should stay at length 0.
        overtime("19:00", "17:00")
        app.waitForText("Jam selesai harus setelah jam mulai.")
        app.onNodeWithText("Ajukan Lembur").assertExists()
        assertEquals(0, StubServer.state().getJSONArray("overtime").length())
    }
}
