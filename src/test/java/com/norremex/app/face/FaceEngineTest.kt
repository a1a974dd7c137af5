/*
 * Checks the on-device face pipeline and the location validator under Robolectric.
 * FaceMatchingService makes templates from bundled pictures decoded like camera frames, and
 * FaceRepository enrols and verifies them. A tilted copy of a picture checks that the head is
 * levelled. drive runs each suspend call on a background dispatcher while it pumps the main
 * looper. Task listeners are delivered on that looper, and Robolectric runs them only when the
 * looper is idled.
 */
package com.norremex.app.face

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.norremex.app.api.ApiClient
import com.norremex.app.face.engine.core.FaceMatchingService
import com.norremex.app.location.LocationResult
import com.norremex.app.location.LocationValidator
import com.norremex.app.simulateFix
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Runs [block] off the main thread while the main looper delivers the tasks' listeners. */
    private fun <T> drive(block: suspend () -> T): T {
        // async on Default keeps the block off the main thread, which the loop below keeps
        // pumping.
        val job = CoroutineScope(Dispatchers.Default).async { block() }
        while (!job.isCompleted) {
            // Each pass delivers whatever listeners the block's tasks have posted, then sleeps 5
            // ms before checking again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The job has already completed, so await returns at once with its value or rethrows its
        // failure.
        return runBlocking { job.await() }
    }

    /** Decoded as FaceScanView decodes a camera frame. */
    private fun picture(name: String): Bitmap =
        javaClass.classLoader!!.getResourceAsStream("faces/$name").use {
            // The !! fails the test at once if a picture is missing or cannot be decoded.
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 })!!
        }

    /** The same picture with the head tilted by [deg] degrees. */
    private fun tilted(b: Bitmap, deg: Float): Bitmap =
        Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).apply {
                // Filling with the pixel at (2, 2) first gives the corners left uncovered by the
                // rotation the picture's own background colour instead of transparency.
                drawColor(b.getPixel(2, 2))
                // Rotating about the centre keeps the face in frame.
                rotate(deg, b.width / 2f, b.height / 2f)
                drawBitmap(b, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
            }
        }

    // Server unreachable: enrollment and verification fall back to the device's templates.
    @Test
    fun enrolledFaceMatchesAnotherShotOfItAndRefusesAnotherPerson() {
        val engine = FaceMatchingService(app)
        val repo = FaceRepository(ApiClient(app), app)
        val (same, other) = drive {
            // Enrols one template from the first picture, with no photo. The other two pictures
            // are then verified against it with threshold 40.
            repo.enrollTemplates(listOf(engine.captureTemplate(picture("face_a.jpg"))!!), null)
            repo.verifyTemplate(engine.captureTemplate(picture("face_a2.jpg"))!!, 40) to
                repo.verifyTemplate(engine.captureTemplate(picture("face_b.jpg"))!!, 40)
        }
        // The result's message is shown when the assertion fails.
        assertTrue(same.message, same.match)
        // A tilted head is levelled before the face is cropped.
        val tilt = drive { repo.verifyTemplate(engine.captureTemplate(tilted(picture("face_a2.jpg"), 20f))!!, 40) }
        assertTrue(tilt.message, tilt.match)
        assertFalse(other.message, other.match)
    }

    @Test
    fun locationNeedsPermissionAndReportsAMockFix() {
        val validator = LocationValidator(app)
        // Without the fine location permission, the validator reports MissingPermission.
        assertEquals(LocationResult.MissingPermission, drive { validator.getCurrentLocation() })

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // After the grant, the simulated fix with mock set comes back as Success, with isMock true
        // and the given latitude.
        simulateFix(app, -6.2, 106.8, mock = true)
        val result = drive { validator.getCurrentLocation() } as LocationResult.Success
        assertTrue(result.isMock)
        assertEquals(-6.2, result.latitude, 1e-9)
    }
}
