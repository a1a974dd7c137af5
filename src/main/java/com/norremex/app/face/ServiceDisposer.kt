package com.norremex.app.face

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.norremex.app.face.engine.core.FaceMatchingService
import java.util.concurrent.ExecutorService

/**
 * Resets the [FaceMatchingService] and shuts down the executor when the
 * composable leaves the composition.
 * Each operation runs in `runCatching` so a failure in one cannot skip the other.
 */
class ServiceDisposer(
    private val scope: DisposableEffectScope,
    private val service: FaceMatchingService,
    private val executor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { service.reset() }
        // Shutdown rejects new tasks, but tasks already submitted to the executor may still run to
        // completion.
        runCatching { executor.shutdown() }
    }
}
