/*
 * Shows a fingerprint login button only when BiometricPrefs reports that quick login is possible.
 * A click first reads the saved employee code and PIN, then finds the hosting FragmentActivity,
 * and then re-checks the biometric hardware before showing the prompt. If any of these steps
 * fails, onError gets a user-facing message. A passed prompt hands the saved code and PIN to
 * onLogin. A prompt cancelled by the user ends with no callback at all.
 */
package com.norremex.app.biometric

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.norremex.app.ui.theme.KartiniColors
import java.util.concurrent.Executor

/**
 * Login button through BiometricPrompt (androidx.biometric); hidden unless quick login is possible.
 * A passed prompt hands the employee code and PIN saved on this device to onLogin.
 */
@Composable
fun BiometricLoginButton(
    prefs: BiometricPrefs,
    onLogin: (employeeCode: String, pin: String) -> Unit,
    onError: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // remember has no keys, so it keeps the first prefs instance for the life of this composition,
    // and a different instance passed later is ignored.
    val appPrefs = remember { prefs }

    // Returning here emits no UI, and the check runs again only when this composable recomposes.
    if (!appPrefs.canQuickLogin()) return

    OutlinedButton(
        onClick = {
            val code = appPrefs.savedEmployeeCode()
            val pin = appPrefs.savedPin()
            if (code == null || pin == null) {
                // The credentials are read at click time, not at composition, because they may
                // have been cleared since canQuickLogin passed.
                onError("Data login tersimpan tidak ditemukan.")
                return@OutlinedButton
            }
            val activity = findFragmentActivity(ctx)
            if (activity == null) {
                // BiometricPrompt needs a FragmentActivity, so a context chain without one cannot
                // show the prompt.
                onError("Tidak dapat membuka biometrik di perangkat ini.")
                return@OutlinedButton
            }
            promptBiometric(ctx, activity, onSuccess = { onLogin(code, pin) }, onError = onError)
        },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.5.dp, KartiniColors.brandGreen),
    ) {
        Icon(Icons.Filled.Fingerprint, contentDescription = null, tint = KartiniColors.brandGreen)
        Spacer(Modifier.width(8.dp))
        Text(
            "Masuk dengan Biometrik",
            color = KartiniColors.brandGreen,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

private fun promptBiometric(
    ctx: Context,
    activity: FragmentActivity,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
) {
    // With the main executor, the callbacks and therefore onLogin and onError run on the main
    // thread.
    val executor: Executor = ContextCompat.getMainExecutor(ctx)
    val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK
    // Enrollment can change after the composition check, so the same BIOMETRIC_WEAK test is
    // repeated just before prompting.
    val hwStatus = BiometricManager.from(ctx).canAuthenticate(authenticators)
    if (hwStatus != BiometricManager.BIOMETRIC_SUCCESS) {
        onError("Sensor biometrik tidak tersedia atau belum didaftarkan di perangkat.")
        return
    }
    val prompt = BiometricPrompt(
        activity,
        executor,
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // The negative button ends with ERROR_NEGATIVE_BUTTON and is treated as a cancel,
                // leaving the user on the code-and-password form without an error message.
                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                    errorCode == BiometricPrompt.ERROR_CANCELED
                ) {
                    // Cancelled by the user: not reported as an error
                    return
                }
                onError(errString.toString())
            }
        },
    )
    // Since device credential is not among the allowed authenticators, androidx.biometric requires
    // negative button text, and build() throws without it.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Masuk dengan Biometrik")
        .setSubtitle("Verifikasi sidik jari atau wajah Anda untuk masuk")
        .setNegativeButtonText("Gunakan Kode & Password")
        .setAllowedAuthenticators(authenticators)
        .build()
    prompt.authenticate(info)
}

/**
 * Walks down baseContext links because LocalContext may be a wrapper around the activity. It
 * returns null once the chain reaches a context that is not a ContextWrapper.
 */
private fun findFragmentActivity(ctx: Context): FragmentActivity? {
    var c: Context? = ctx
    while (c is ContextWrapper) {
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}
