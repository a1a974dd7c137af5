/*
 * Each test runs MainActivity against a fresh StubServer, logs in as one employee and works from
 * the profile tab. The init block resets the server and the camera stub before the rule property
 * builds the activity. This way no activity sees a previous test's picture or state.
 * openProfileAndLogout is shared by two tests and returns once the login form's text is back on
 * screen.
 */
package com.norremex.app

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.device.ShadowImageCapture
import stubs.server.StubServer

/** The profile tab's jobs that go through MainActivity: quick login, face re-record, logout. */
@RunWith(RobolectricTestRunner::class)
class ProfileFlowTest {
    init {
        freshServer()
        ShadowImageCapture.reset()
    }

    @get:Rule val app = mainActivityRule()

    private fun openProfileAndLogout() {
        app.onNodeWithText("Profil").performClick()
        app.waitForText("Keluar")
        app.onNodeWithText("Keluar").performScrollTo().performClick()
        app.waitForText("Kode Karyawan")
    }

    @Test
    fun quickLoginAfterSwitchingItOn() {
        app.loginAs("EMP001", "123456")
        app.waitForText("Budi Santoso")
        app.onNodeWithText("Profil").performClick()
        app.waitForText("Login Biometrik")
        // Flips the first toggleable node on the profile, the quick-login switch whose label was
        // waited for above. Logging out right after means the switch must take effect at once for
        // the biometric button to appear later.
        app.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        app.onNodeWithText("Keluar").performScrollTo().performClick()
        // The next password login keeps the code and password for the fingerprint.
        app.loginAs("EMP001", "123456")
        app.waitForText("Budi Santoso")
        openProfileAndLogout()
        app.waitForText("Masuk dengan Biometrik")
        app.onNodeWithText("Masuk dengan Biometrik").performClick()
        // waitForIdle lets the prompt open before the shadow completes it. Idling the main looper
        // then delivers the success callback, after which the main screen loads.
        app.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        app.waitForText("Budi Santoso")
    }

    @Test
    fun faceIsRecordedAgainFromTheProfile() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        ShadowImageCapture.setPictureResource("faces/face_a.jpg")
        app.loginAs("EMP001", "123456")
        app.waitForText("Budi Santoso")
        app.onNodeWithText("Profil").performClick()
        app.waitForText("Rekam")
        app.onNodeWithText("Rekam").performScrollTo().performClick()
        // The record button stays disabled for a while after the dialog opens. The test polls up
        // to 20 s for an enabled one before clicking.
        app.waitUntil(20_000) {
            app.onAllNodes(androidx.compose.ui.test.hasText("Rekam Sample Wajah") and androidx.compose.ui.test.isEnabled())
                .fetchSemanticsNodes().isNotEmpty()
        }
        app.onNodeWithText("Rekam Sample Wajah").performClick()
        app.waitForText("Wajah Berhasil Direkam")
        // Reads the server's stored face record to confirm that exactly one sample arrived for
        // this employee.
        val samples = StubServer.state().getJSONObject("faces").getJSONObject("EMP001").getJSONArray("samples")
        assertEquals(1, samples.length())
    }

    @Test
    fun logoutReturnsToLogin() {
        app.loginAs("EMP001", "123456")
        app.waitForText("Budi Santoso")
        openProfileAndLogout()
        // After a rebuild the login form is still shown, so recreating the activity does not undo
        // a logout.
        app.activityRule.scenario.recreate()
        app.waitForText("Kode Karyawan")
    }
}
