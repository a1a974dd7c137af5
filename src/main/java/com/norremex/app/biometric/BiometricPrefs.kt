package com.norremex.app.biometric

import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager

/**
 * Keeps the biometric quick-login setting, and the employee code and PIN that the user entered,
 * on this device.
 */
class BiometricPrefs(context: Context) {

    private val appCtx: Context = context.applicationContext

    private val prefs: SharedPreferences =
        appCtx.getSharedPreferences("secure_login_prefs", Context.MODE_PRIVATE)

    val isEnabled: Boolean get() = prefs.getBoolean(KEY_ENABLED, false)

    fun setEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, value).apply()
    }

    /** The saved employee code and PIN; null when missing or blank. */
    fun savedEmployeeCode(): String? =
        prefs.getString(KEY_CODE, null)?.takeIf { it.isNotBlank() }

    fun savedPin(): String? =
        prefs.getString(KEY_PIN, null)?.takeIf { it.isNotBlank() }

    fun saveCredentials(code: String, pin: String) {
        prefs.edit()
            .putString(KEY_CODE, code)
            .putString(KEY_PIN, pin)
            .apply()
    }

    fun clearCredentials() {
        prefs.edit()
            .remove(KEY_CODE)
            .remove(KEY_PIN)
            .apply()
    }

    fun hasCredentials(): Boolean = savedEmployeeCode() != null && savedPin() != null

    /** Whether this device can show a biometric prompt. */
    val isHardwareAvailable: Boolean
        get() = BiometricManager.from(appCtx).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK,
        ) == BiometricManager.BIOMETRIC_SUCCESS

    /** Setting on, credentials saved, and the device can really show the prompt. */
    fun canQuickLogin(): Boolean =
        isEnabled && hasCredentials() && isHardwareAvailable

    companion object {
        private const val KEY_ENABLED = "biometric_enabled"
        private const val KEY_CODE = "saved_employee_code"
        private const val KEY_PIN = "saved_pin"
    }
}
