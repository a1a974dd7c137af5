/*
 * Runs one attendance scan. It reads the current location, rejects mock locations, and submits the
 * scan with face data to the server. A network IOException stores the scan in api.queue with the
 * same capture time and shows a warning. A server rejection shows an error. A
 * SessionExpiredException skips the queue and is silently caught by the outer block. The finally
 * block clears scanning and increments refreshKey on every exit, including the early returns.
 */
package com.norremex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import com.norremex.app.api.SessionExpiredException
import com.norremex.app.face.FaceResult
import com.norremex.app.location.LocationResult
import com.norremex.app.location.LocationValidator
import java.io.IOException

// Satu siklus absensi end-to-end: ambil GPS -> submit ke server -> kalau offline, antre.
// Error ditangkap agar UI tidak crash (error jadi pesan, bukan exception).
internal suspend fun runAttendanceScan(
    validator: LocationValidator,
    face: FaceResult,
    api: ApiClient,
    showWarn: (String, String) -> Unit,
    showError: (String, String) -> Unit,
    showSuccess: (String, String) -> Unit,
    onRequestPermissions: () -> Unit,
    scanType: MutableState<String>,
    pendingCount: MutableIntState,
    scanning: MutableState<Boolean>,
    refreshKey: MutableIntState,
) {
    try {
        // Every location failure becomes an IllegalStateException whose message later decides
        // whether a warning or an error is shown.
        val loc = when (val result = validator.getCurrentLocation()) {
            is LocationResult.Success -> result
            is LocationResult.MissingPermission -> {
                // Permissions are requested, but this scan still aborts; the message contains
                // "izin" once lowercased, so it is shown as a warning.
                onRequestPermissions()
                throw IllegalStateException("Izin lokasi diperlukan")
            }
            is LocationResult.Error -> throw IllegalStateException(result.message)
            is LocationResult.GpsDisabled -> throw IllegalStateException("GPS belum tersedia")
        }
        // The message contains "lokasi", so the outer catch shows it as a warning, and nothing is
        // submitted or queued.
        if (loc.isMock) throw IllegalStateException("Lokasi mock terdeteksi")

        // Read once, so the online submit and the offline queue entry carry the same scan time.
        val captureTime = System.currentTimeMillis()
        // Waktu scan ikut dikirim. Jika jaringan gagal, item ini antre dengan waktu scan tetap.
        val resp = try {
            api.submitAttendance(
                type = scanType.value,
                latitude = loc.latitude,
                longitude = loc.longitude,
                accuracyMeters = loc.accuracyMeters,
                isMockLocation = loc.isMock,
                faceDetected = face.faceDetected,
                livenessPassed = face.livenessPassed,
                clientTimestamp = captureTime,
                faceScore = face.score,
                faceVerifySource = face.source,
            )
        } catch (session: SessionExpiredException) {
            // Sesi habis: lempar ke blok luar, JANGAN antre.
            throw session
        } catch (netError: IOException) {
            // Only IOException reaches this branch; the note falls back to a fixed text when
            // offlineReason returns null.
            api.queue.capture(
                type = scanType.value,
                latitude = loc.latitude,
                longitude = loc.longitude,
                accuracyMeters = loc.accuracyMeters.toDouble(),
                isMockLocation = loc.isMock,
                faceDetected = face.faceDetected,
                livenessPassed = face.livenessPassed,
                faceScore = face.score,
                faceVerifySource = face.source,
                clientTimestamp = captureTime,  // waktu scan
                note = offlineReason(netError.message) ?: "Tidak ada sinyal",
            )
            // Reads the backlog size back from the queue rather than incrementing the counter
            // locally.
            pendingCount.intValue = api.queue.pendingCount()
            showWarn(
                "Absensi Tersimpan di HP",
                "Sinyal/GPS lemah — absensi disimpan dulu di perangkat. Waktu absen TETAP tercatat saat Anda scan (${hhmm(captureTime)}), jadi TIDAK dihitung telat. Akan terkirim otomatis begitu ada sinyal.",
            )
            // Skips the result messages; finally still clears scanning.
            return
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            // Caught before the generic Exception branch so cancellation is not shown as a server
            // rejection.
            throw cancelled
        } catch (serverError: Exception) {
            // Any other submit failure is shown as an error and is not queued.
            showError("Absensi Tidak Bisa Disimpan", serverError.message ?: "Absensi ditolak server.")
            return
        }
        val title = when {
            // CHECK_OUT is tested first, so a check-out with status TERLAMBAT still gets the
            // check-out title.
            resp.type == "CHECK_OUT" -> "Absen Keluar Berhasil"
            resp.status == "TERLAMBAT" -> "Absen Masuk — Terlambat"
            else -> "Absen Masuk Berhasil"
        }
        val detail = buildString {
            append("Wajah ${face.score ?: 0}% (${face.source})")
            // toInt truncates, so a distance of 42.9 shows as 42 m; a null face score shows as 0%.
            append(" • ${resp.distanceMeters.toInt()} m dari kantor")
            // A TERLAMBAT status with lateMinutes 0 adds no late segment.
            if (resp.status == "TERLAMBAT" && resp.lateMinutes > 0) append(" • Terlambat ${resp.lateMinutes} menit")
            if (resp.offlineSync) append(" • dari antrian offline")
            if (resp.needsVerification) append(" • perlu verifikasi admin")
        }
        // Late check-ins are shown as warnings, and all other results as success.
        if (resp.status == "TERLAMBAT") showWarn(title, detail) else showSuccess(title, detail)
    } catch (cancelled: kotlinx.coroutines.CancellationException) {
        throw cancelled
    } catch (session: SessionExpiredException) {
        // ApiClient.onSessionExpired has ended the session; the login screen shows its reason.
    } catch (e: Exception) {
        // Hanya masalah GPS/izin/lokasi yang ditampilkan sebagai "Absensi Tertunda";
        // error lain tampil sebagai error.
        val msg = e.message ?: "Absensi gagal"
        // The match ignores case, so "GPS belum tersedia" contains "gps" and gives a warning,
        // while the fallback "Absensi gagal" gives an error.
        val retryable = listOf("izin", "gps", "lokasi").any { msg.lowercase().contains(it) }
        if (retryable) showWarn("Absensi Tertunda", msg) else showError("Absensi Gagal", msg)
    } finally {
        // Runs after returns, handled errors and rethrown cancellation alike.
        scanning.value = false
        refreshKey.intValue++
    }
}
