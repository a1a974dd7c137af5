/*
 * Runs MainActivity under Robolectric against the StubServer and checks it through its Compose
 * semantics tree: a good login, a failed login, the history tab, a revoked session and the
 * operations tab. The init block calls freshServer before the rule property below is initialised,
 * because Kotlin runs initialisers in declaration order. So each activity starts against prepared
 * server state. Screens load asynchronously, so every step waits for a text before asserting.
 * Recreating the activity scenario checks what outlives the activity.
 */
package com.norremex.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.norremex.app.api.ApiClient
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        freshServer()
    }

    @get:Rule val app = mainActivityRule()

    @Test
    fun loginShowsMainScreenAndTheSessionIsKept() {
        app.loginAs("EMP001", "123456")
        app.waitForText("Budi Santoso")
        assertTrue(app.hasText("Riwayat"))
        // A plain employee has no ops role, so no Operasional tab.
        assertFalse(app.hasText("Operasional"))
        // Rebuilds the activity. The name showing again without the login field's text shows that
        // the session survived recreation.
        app.activityRule.scenario.recreate()
        app.waitForText("Budi Santoso")
        assertFalse(app.hasText("Kode Karyawan"))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        app.loginAs("EMP001", "salah")
        app.waitForText("Kode karyawan atau password salah.")
        assertTrue(app.hasText("Login Gagal"))
        // The right password then logs in and clears the failed try's notice.
        app.onNodeWithText("Password").performTextReplacement("123456")
        app.onNodeWithText("Masuk").performClick()
        app.waitForText("Budi Santoso")
        assertFalse(app.hasText("Login Gagal"))
    }

    @Test
    fun historyTabShowsRecordsByDay() {
        // A separate ApiClient seeds two check-ins straight through the API. The activity is then
        // recreated so the history tab loads them.
        val api = ApiClient(ApplicationProvider.getApplicationContext())
        runBlocking {
            api.login("EMP001", "123456")
            // Each clock lambda pins the server time before its submit, the first one a day back.
            // The two check-ins therefore land on different work days.
            StubServer.clock = { serverTimeToday(8, 20, daysAgo = 1) }
            api.submitAttendance("CHECK_IN", -6.175392, 106.827153, 5f, false, true, true, System.currentTimeMillis(), 90, "SERVER")
            StubServer.clock = { serverTimeToday(7, 50) }
            api.submitAttendance("CHECK_IN", -6.175392, 106.827153, 5f, false, true, true, System.currentTimeMillis(), 90, "SERVER")
        }
        app.activityRule.scenario.recreate()
        app.waitForText("Riwayat")
        app.onNodeWithText("Riwayat").performClick()
        app.waitForText("Detail per hari")
        // performScrollToNode fails when no item carries the text, so this loop asserts that both
        // days are listed. Each label is the day of month, the full month name in the Indonesian
        // locale, and the year.
        for (day in listOf(serverWorkDay(0), serverWorkDay(1))) {
            val month = day.month.getDisplayName(TextStyle.FULL, Locale("id", "ID"))
            app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("${day.dayOfMonth} $month ${day.year}"))
        }
    }

    @Test
    fun revokedTokenReturnsToLoginWithTheReason() {
        app.loginAs("EMP001", "123456")
        app.waitForText("Budi Santoso")
        // The token is revoked after the main screen is up. The next server call, made by opening
        // the tab, is the one that meets the dead token.
        StubServer.revokeToken("EMP001")
        app.onNodeWithText("Riwayat").performClick()
        app.waitForText("Sesi Berakhir")
        app.waitForText("Kode Karyawan")
        // The theme from the server's config now brands the login screen.
        assertTrue(app.hasText("PT Contoh Sejahtera"))
    }

    @Test
    fun opsAccountSeesTheOperationsTab() {
        app.loginAs("DRV001", "driver123")
        app.waitForText("Operasional")
        app.onNodeWithText("Operasional").performClick()
        app.waitForText("Driver", substring = true)
    }
}
