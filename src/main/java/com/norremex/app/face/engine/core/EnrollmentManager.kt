/*
 * Persists each user's face enrollment in SharedPreferences under three keys built from the user
 * id: the sample list, which FaceMatcher packs into one string on save and unpacks on read, a base
 * photo path and a Base64 base photo. Both enrollment checks read the unpacked sample list.
 */
package com.norremex.app.face.engine.core

import android.content.SharedPreferences

class EnrollmentManager(private val prefs: SharedPreferences) {

    fun saveSamples(userId: String, samples: List<String>) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getSamples already sees the new list.
        prefs.edit().putString(keySamples(userId), FaceMatcher.joinSamples(samples)).apply()
    }

    fun getSamples(userId: String): List<String> {
        val stored = prefs.getString(keySamples(userId), null)
        return FaceMatcher.splitSamples(stored)
    }

    fun saveBasePhoto(userId: String, path: String) {
        prefs.edit().putString(keyBasePhoto(userId), path).apply()
    }

    fun getBasePhoto(userId: String): String? = prefs.getString(keyBasePhoto(userId), null)

    fun saveBasePhotoBase64(userId: String, b64: String) {
        prefs.edit().putString(keyBasePhotoB64(userId), b64).apply()
    }

    fun getBasePhotoBase64(userId: String): String? = prefs.getString(keyBasePhotoB64(userId), null)

    fun clear(userId: String) {
        prefs.edit()
            .remove(keySamples(userId))
            .remove(keyBasePhoto(userId))
            .remove(keyBasePhotoB64(userId))
            .apply()
    }

    /**
     * Only samples count here; a stored base photo without samples gives false.
     */
    fun hasEnrollment(userId: String): Boolean = getSamples(userId).isNotEmpty()

    fun hasLegacySample(userId: String): Boolean {
        val samples = getSamples(userId)
        return samples.any { FaceMatcher.isLegacySignature(it) }
    }

    private fun keySamples(userId: String) = "face_samples_$userId"
    private fun keyBasePhoto(userId: String) = "face_base_photo_$userId"
    private fun keyBasePhotoB64(userId: String) = "face_base_photo_b64_$userId"
}
