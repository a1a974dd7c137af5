package com.norremex.app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val client: OkHttpClient, private val base: String) {

    /**
     * GET /face/enrollment → { enrolled, sampleCount, hasBasePhoto, outdated }.
     * Foto dasar (base64) diambil terpisah lewat getFacePhoto().
     */
    suspend fun getFaceEnrollment(): FaceEnrollmentStatus {
        val raw = getFirst(arrayOf("/face/enrollment"))
        val root = unwrap(raw)
        return FaceEnrollmentStatus(
            enrolled = root.bool("enrolled"),
            sampleCount = root.intOrNull("sampleCount") ?: 0,
            hasBasePhoto = root.bool("hasBasePhoto"),
            outdated = root.bool("outdated"),
        )
    }

    /**
     * POST /face/enrollment
     * { samples: [base64...], basePhotoBase64? }
     */
    suspend fun submitFaceEnrollment(samples: List<String>, basePhotoBase64: String?) {
        val arr = JSONArray()
        samples.forEach { arr.put(it) }
        val body = JSONObject().apply {
            put("samples", arr)
            // Left out when null, rather than sent as JSON null.
            if (basePhotoBase64 != null) put("basePhotoBase64", basePhotoBase64)
        }
        post("/face/enrollment", body)
    }

    /** DELETE /face/enrollment — hapus pendaftaran wajah. */
    suspend fun deleteFaceEnrollment() {
        val builder = Request.Builder().url(base + "/face/enrollment").delete()
        headers(builder)
        withContext(Dispatchers.IO) {
            client.newCall(builder.build()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) ensureSessionValid(response.code, raw)
            }
            // Makes the block return Unit rather than the value of use.
            Unit
        }
    }

    /**
     * GET /face/photo → { hasPhoto, basePhotoBase64, ... }.
     * Mengembalikan null bila belum ada atau permintaan gagal.
     */
    suspend fun getFacePhoto(): String? = try {
        val root = unwrap(get("/face/photo"))
        // A blank string counts as no photo, even when hasPhoto is true.
        if (!root.bool("hasPhoto")) null else root.str("basePhotoBase64")?.takeIf { it.isNotBlank() }
    } catch (_: Exception) {
        null
    }

    /**
     * PUT /me/photo — kirim foto profil akun.
     * base64 null dikirim sebagai string kosong.
     */
    suspend fun updateMyPhoto(base64: String?) {
        // The key is always sent; null becomes "" instead of being left out.
        val body = JSONObject().apply { put("photoBase64", base64 ?: "") }
        put("/me/photo", body)
    }

    /** PUT /me/password { currentPassword, newPassword } */
    suspend fun changePassword(currentPassword: String, newPassword: String) {
        val body = JSONObject().apply {
            put("currentPassword", currentPassword); put("newPassword", newPassword)
        }
        put("/me/password", body)
    }

    /** GET /me/password-status → { isDefault, passwordChanged } */
    suspend fun getPasswordStatus(): PasswordStatus {
        val raw = getFirst(arrayOf("/me/password-status"))
        val root = unwrap(raw)
        return PasswordStatus(
            isDefault = root.bool("isDefault"),
            passwordChanged = root.bool("passwordChanged"),
        )
    }

    /**
     * POST /face/verify
     * body: { probe: base64, threshold }
     */
    suspend fun verifyFace(probe: String, threshold: Int = 40): FaceVerifyResult {
        val body = JSONObject().apply {
            put("probe", probe); put("threshold", threshold)
        }
        val root = unwrap(post("/face/verify", body))
        return FaceVerifyResult(
            match = root.bool("match"),
            score = root.intOrNull("score") ?: 0,
            nearMatch = root.bool("nearMatch"),
            effectiveThreshold = root.intOrNull("effectiveThreshold") ?: 0,
            sampleCount = root.intOrNull("sampleCount") ?: 0,
            reason = root.str("message"),
        )
    }

    // ── Pengajuan Lembur ─────────────────────────────────────────────────────

    /** GET /overtime → { items: [...] } atau { overtimes: [...] }. */
    suspend fun listOvertimes(): List<OvertimeItem> {
        val raw = getFirst(arrayOf("/overtime", "/overtimes", "/overtime/list"))
        // A missing or empty "items" array falls back to "overtimes", so both response shapes
        // parse; if both are empty the result is the empty second array.
        val rows = unwrapArr(raw, "items").takeUnless { it.length() <= 0 }
            ?: unwrapArr(raw, "overtimes")
        return parseOvertimes(rows)
    }

    /** POST /overtime { date, startTime, endTime, reason? } → durationMinutes. */
    suspend fun createOvertime(date: String, startTime: String, endTime: String, reason: String?): Int {
        val body = JSONObject().apply {
            put("date", date)
            put("startTime", startTime)
            put("endTime", endTime)
            // A blank reason is dropped, the same as null.
            if (!reason.isNullOrBlank()) put("reason", reason)
        }
        val data = unwrap(post("/overtime", body))
        // Gives 0 when the server returns no durationMinutes.
        return data.intOrNull("durationMinutes") ?: 0
    }

    /** GET /app/latest → info pembaruan, atau null bila tidak ada pembaruan / apkUrl kosong. */
    suspend fun checkAppUpdate(): ServerUpdateInfo? {
        // The paths are listed in order, the query form first.
        val raw = getFirst(arrayOf("/app/latest?versionCode=50&platform=android", "/app/latest"))
        val root = unwrap(raw)
        if (!root.bool("updateAvailable")) return null
        // Without an apkUrl there is nothing to download, so even when updateAvailable is true the
        // result is null.
        val apkUrl = root.str("apkUrl") ?: return null
        return ServerUpdateInfo(
            true,
            root.str("latestVersionName") ?: "terbaru",
            root.intOrNull("latestVersionCode") ?: 0,
            apkUrl,
            root.bool("mandatory"),
            root.str("notes"),
        )
    }

    /** GET /notifications → { items: [...] } atau { notifications: [...] }. */
    suspend fun getNotifications(): List<ServerNotification> {
        val raw = getFirst(arrayOf("/notifications"))
        // Same fallback as listOvertimes: an empty "items" array gives way to "notifications".
        val rows = unwrapArr(raw, "items").takeUnless { it.length() <= 0 }
            ?: unwrapArr(raw, "notifications")
        return parseNotifications(rows)
    }

}
