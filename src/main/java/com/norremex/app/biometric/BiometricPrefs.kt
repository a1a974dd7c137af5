package com.norremex.app.biometric

import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager

/**
 * 생체 인증 빠른 로그인 설정과, 사용자가 입력한 식별자+PIN을 이 기기에 저장한다.
 */
class BiometricPrefs(context: Context) {

    private val appCtx: Context = context.applicationContext

    private val prefs: SharedPreferences =
        appCtx.getSharedPreferences("secure_login_prefs", Context.MODE_PRIVATE)

    val isEnabled: Boolean get() = prefs.getBoolean(KEY_ENABLED, false)

    fun setEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, value).apply()
    }

    /** 저장된 식별자/PIN. 없거나 공백이면 null. */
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

    /** 기기에서 생체 인증 프롬프트를 띄울 수 있는지. */
    val isHardwareAvailable: Boolean
        get() = BiometricManager.from(appCtx).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK,
        ) == BiometricManager.BIOMETRIC_SUCCESS

    /** 설정 ON + 저장된 자격 보유 + 기기가 실제로 프롬프트 가능. */
    fun canQuickLogin(): Boolean =
        isEnabled && hasCredentials() && isHardwareAvailable

    companion object {
        private const val KEY_ENABLED = "biometric_enabled"
        private const val KEY_CODE = "saved_employee_code"
        private const val KEY_PIN = "saved_pin"
    }
}
