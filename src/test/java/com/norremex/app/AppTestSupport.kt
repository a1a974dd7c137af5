package com.norremex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/**
 * The compose rule for MainActivity. Its composition's coroutines run on a StandardTestDispatcher,
 * on the test's thread as they run on the device's main thread; the rule's default unconfined
 * dispatcher resumes them on the IO thread that ended a call, which then recomposes off the main thread.
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/** Starts the server from stubs/ with fresh seed state, without its pending update unless asked. */
fun freshServer(keepUpdate: Boolean = false) {
    StubServer.start()
    StubServer.reset()
    if (!keepUpdate) StubServer.state().remove("update")
}

/** The working day [daysAgo] working days back from today (server zone); the seeded shift is off on Sundays. */
fun serverWorkDay(daysAgo: Long = 0): LocalDate {
    var day = LocalDate.now(StubServer.zone)
    repeat(daysAgo.toInt() + 1) { i ->
        if (i > 0) day = day.minusDays(1)
        if (day.dayOfWeek == DayOfWeek.SUNDAY) day = day.minusDays(1)
    }
    return day
}

/** [hour]:[minute] (server zone) on [serverWorkDay], in epoch millis. */
fun serverTimeToday(hour: Int, minute: Int, daysAgo: Long = 0): Long =
    ZonedDateTime.of(serverWorkDay(daysAgo).atTime(hour, minute), StubServer.zone).toInstant().toEpochMilli()

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    try {
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; the screen shows: ${screenTexts()}", e)
    }
}

/** The screen's texts, to make a failure readable. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

fun ComposeTestRule.hasText(text: String, substring: Boolean = false): Boolean {
    waitForIdle()
    return onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** Logs in through the login screen. */
fun ComposeTestRule.loginAs(code: String, password: String) {
    waitForText("Kode Karyawan")
    onNodeWithText("Kode Karyawan").performTextInput(code)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Masuk").performClick()
}

/** Gives the device's location provider a GPS fix at [latitude], [longitude], marked mock when [mock]. */
fun simulateFix(context: Context, latitude: Double, longitude: Double, mock: Boolean = false) {
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 8f
        time = System.currentTimeMillis()
        isMock = mock
    }
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
}

/** Taps [button], which opens the app's image picker, and answers it with [image] as a JPEG behind a content URI. */
fun AndroidComposeTestRule<*, MainActivity>.pickImage(button: String, image: Bitmap) {
    val jpeg = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    val uri = Uri.parse("content://test.photos/picked.jpg")
    shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
    onNodeWithText(button).performClick()
    val shadow = shadowOf(activity)
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}
