package com.norremex.app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Mendapatkan lokasi akurat.
 *
 * Strategi:
 *  - Pakai cache lokasi terakhir HANYA kalau akurasi benar-benar bagus (≤ 50 m)
 *    DAN baru (≤ 20 detik) — supaya tidak nyangkut di lokasi lama/tidak akurat.
 *  - Selain itu (cache busuk / tidak ada), minta lokasi BARU beberapa kali dengan
 *    PRIORITY_HIGH_ACCURACY, lalu pilih hasil akurasi terbaik.
 */
class LocationValidator(private val context: Context) {

    private val fused: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    suspend fun getCurrentLocation(
        targetAccuracyMeters: Float = DEFAULT_TARGET_ACCURACY_M,
        maxAttempts: Int = DEFAULT_MAX_ATTEMPTS
    ): LocationResult {
        if (!hasPermission()) return LocationResult.MissingPermission

        // Cache terakhir (sekali, dipakai sbg cadangan).
        val cached: Location? = readCache()

        // 1) Cache baru & akurat → langsung pakai.
        if (cached != null) {
            val ageMs = System.currentTimeMillis() - cached.time
            // A Location reports 0 accuracy when it has none, so accuracy > 0f rejects those
            // fixes. A timestamp ahead of the device clock gives a negative age and still counts
            // as fresh.
            if (ageMs <= CACHE_FRESH_MS && cached.accuracy > 0f && cached.accuracy <= CACHE_MAX_ACCURACY_M) {
                return success(cached)
            }
        }

        // 2) Minta lokasi baru beberapa kali, ambil akurasi terbaik.
        var best: LocationResult.Success? = null
        // Always makes at least one request, even when maxAttempts is zero or negative.
        repeat(maxAttempts.coerceAtLeast(1)) { attempt ->
            val result = requestLocation(
                priority = Priority.PRIORITY_HIGH_ACCURACY,
                timeoutMs = HIGH_ACC_TIMEOUT_MS
            )

            if (result is LocationResult.Success) {
                val accuracy = result.accuracyMeters

                // The !! is needed because best is a var captured by the lambda, so it cannot be
                // smart-cast.
                if (best == null || accuracy < best!!.accuracyMeters) {
                    best = result
                }

                // Akurasi sudah target: langsung pakai.
                if (accuracy in 0f..targetAccuracyMeters) {
                    return result
                }

                // Kalau percobaan pertama sudah cukup bagus untuk kebutuhan HP ini,
                // tidak usah buang waktu retry berkali-kali.
                if (attempt == 0 && accuracy <= GOOD_ENOUGH_ACCURACY_M) {
                    return result
                }
            }
        }

        // 3) Fallback terakhir: hasil request baru terbaik → cache → LBS.
        best?.let { return it }
        // This cached fix is returned without any age or accuracy check.
        cached?.let { return success(it) }

        // Worst case wait is about 0.6 + 3 × 12 + 8 = 44.6 seconds before this result.
        return requestLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, BALANCED_TIMEOUT_MS)
    }

    /**
     * Force minta lokasi GPS akurat SEKARANG (abaikan cache).
     */
    suspend fun getHighAccuracyLocation(): LocationResult {
        if (!hasPermission()) return LocationResult.MissingPermission
        return requestLocation(Priority.PRIORITY_HIGH_ACCURACY, HIGH_ACC_TIMEOUT_MS)
    }

    private suspend fun readCache(): Location? =
        runCatching {
            // Any failure yields null, so step 1 is skipped. This includes the 600 ms timeout and
            // Tasks.await refusing to run on the main thread.
            Tasks.await(fused.lastLocation, 600, TimeUnit.MILLISECONDS)
        }.getOrNull()

    private fun success(loc: Location) = LocationResult.Success(
        latitude = loc.latitude,
        longitude = loc.longitude,
        accuracyMeters = loc.accuracy,
        isMock = isMock(loc)
    )

    /**
     * Location.isMock exists only from API 31; older versions fall back to the deprecated
     * isFromMockProvider.
     */
    @Suppress("DEPRECATION")
    private fun isMock(loc: Location): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock else loc.isFromMockProvider

    /**
     * Both public entry points check hasPermission before reaching here.
     */
    @SuppressLint("MissingPermission")
    private suspend fun requestLocation(priority: Int, timeoutMs: Long): LocationResult {
        // If the timeout fires first, the suspension is cancelled and the caller gets the timeout
        // Error instead of null.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                // Pastikan continuation hanya di-resume sekali.
                val done = object {
                    // Ensures only the first listener callback resumes the continuation; a second
                    // resume would throw.
                    var resumed = false
                    fun resume(r: LocationResult) {
                        if (!resumed) {
                            resumed = true
                            cont.resume(r)
                        }
                    }
                }

                fused.getCurrentLocation(priority, null)
                    .addOnSuccessListener { loc ->
                        if (loc == null) {
                            // The fused provider delivers null when no fix can be obtained.
                            done.resume(LocationResult.Error("Lokasi belum tersedia, coba lagi"))
                        } else {
                            done.resume(
                                LocationResult.Success(
                                    latitude = loc.latitude,
                                    longitude = loc.longitude,
                                    accuracyMeters = loc.accuracy,
                                    isMock = isMock(loc)
                                )
                            )
                        }
                    }
                    .addOnFailureListener { e ->
                        done.resume(LocationResult.Error(e.message ?: "Gagal mengambil lokasi"))
                    }
            }
        } ?: LocationResult.Error("Waktu pengambilan lokasi habis, coba lagi")
    }

    companion object {
        /** Target akurasi (meter). Lebih tinggi (mis. 75m) = lebih mudah, (mis. 15m) = lebih ketat. */
        const val DEFAULT_TARGET_ACCURACY_M = 35f

        /** Berapa kali mencoba minta lokasi baru sebelum menyerah. */
        private const val DEFAULT_MAX_ATTEMPTS = 3

        /** Cache hanya dipakai kalau sebaru ini (ms). */
        private const val CACHE_FRESH_MS = 20_000L

        /** Cache hanya dipakai kalau akurasinya sebaik ini (m). */
        private const val CACHE_MAX_ACCURACY_M = 50f

        /** Hasil request langsung dianggap cukup bagus untuk langsung diterima. */
        private const val GOOD_ENOUGH_ACCURACY_M = 50f

        private const val HIGH_ACC_TIMEOUT_MS = 12_000L
        private const val BALANCED_TIMEOUT_MS = 8_000L

        /** Hitung jarak (meter) antara dua koordinat (rumus Haversine). */
        fun distanceMeters(
            lat1: Double, lon1: Double, lat2: Double, lon2: Double
        ): Double {
            // For example, a 0.001° latitude difference gives 6371000 × 0.0000175 rad ≈ 111 m.
            val r = 6371000.0 // jari-jari bumi (m)
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                (sin(dLon / 2) * sin(dLon / 2))
            // The atan2 form stays numerically stable for very short distances.
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            return r * c
        }
    }
}
