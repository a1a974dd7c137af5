/*
 * Runs one capture-and-decide pass: a frame is grabbed on the given executor, then routed into
 * enrollment or verification. Every outcome goes back through the caller's Compose state holders
 * or through onResult, so the caller owns all state. The function reads enrolling and liveTemplate
 * to choose a path and writes hint, enrollCount, samplePhotoB64, enrolling and busy. It only ever
 * clears busy and never sets it.
 */
package com.norremex.app.face

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norremex.app.face.engine.core.FaceMatchingService
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService

/**
 * Captures one camera frame and turns it into a [FaceResult].
 *
 * Branches on [enrolling]:
 *  - true  -> [handleEnroll]; when the base photo is saved, publishes an enrolled
 *             result with that photo and flips [enrolling] back to false.
 *  - false -> verifies against the cached [liveTemplate] first and falls back to
 *             [handleVerify] when there is no cached template or no decision.
 *
 * Errors are shown through [hint]; the frame is always recycled and [busy] is
 * cleared in `finally`.
 */
suspend fun captureAndMatch(
    capture: ImageCapture,
    executor: ExecutorService,
    service: FaceMatchingService,
    repository: FaceRepository,
    sessionSamples: SnapshotStateList<String>,
    saveBasePhoto: (Bitmap) -> String,
    onResult: (FaceResult) -> Unit,
    hint: MutableState<String>,
    enrolling: MutableState<Boolean?>,
    enrollCount: MutableIntState,
    samplePhotoB64: MutableState<String?>,
    liveTemplate: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // Declared outside the try so the finally block can still recycle whatever frame was obtained.
    var frame: Bitmap? = null
    try {
        frame = captureFrame(capture, executor)
        // A null frame shows a hint and returns early, and the finally block still clears busy.
        if (frame == null) {
            hint.value = "Gagal membaca frame kamera"
            return
        }
        // The comparison with true is needed because enrolling is nullable, so a null value takes
        // the verify branch.
        if (enrolling.value == true) {
            handleEnroll(
                bitmap = frame,
                service = service,
                repo = repository,
                sessionSamples = sessionSamples,
                saveBasePhoto = saveBasePhoto,
                onProgress = {
                    hint.value = it
                    enrollCount.intValue = sessionSamples.size
                },
                onEnrolled = {
                    samplePhotoB64.value = it
                    enrolling.value = false
                    onResult(
                        FaceResult(
                            true,
                            true,
                            enrolled = true,
                            basePhotoBase64 = it
                        )
                    )
                },
                onFail = { hint.value = it }
            )
        } else {
            // Evaluates to true only when a decision from the cached template was published, and
            // to null otherwise, which triggers the frame-based fallback.
            val cachedVerifyOk: Boolean? = run {
                val cached = liveTemplate.value
                if (cached == null) null
                else {
                    // A null decision means the cached template gave no answer, so the captured
                    // frame is used instead.
                    val d = repository.verifyTemplate(cached, MATCH_THRESHOLD)
                    if (d != null) {
                        onResult(
                            FaceResult(
                                true,
                                true,
                                d.match,
                                d.score,
                                d.source,
                                d.message
                            )
                        )
                        true
                    } else null
                }
            }
            if (cachedVerifyOk == null) {
                val verifyDecision = handleVerify(
                    bitmap = frame,
                    service = service,
                    repo = repository,
                    hint = { hint.value = it }
                )
                // A null decision publishes no result, leaving any feedback to the hint callback
                // given to handleVerify.
                verifyDecision?.let { d ->
                    onResult(
                        FaceResult(
                            true,
                            true,
                            d.match,
                            d.score,
                            d.source,
                            d.message
                        )
                    )
                }
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not shown to the user as a processing
        // error.
        throw e
    } catch (e: Throwable) {
        // The fixed fallback text is used only when the exception carries no message.
        hint.value = e.message ?: "Terjadi kendala saat memproses wajah. Coba lagi."
    } finally {
        // Wrapped so that a failure while recycling cannot prevent busy from being reset on the
        // next line.
        runCatching { frame?.recycle() }
        busy.value = false
    }
}
