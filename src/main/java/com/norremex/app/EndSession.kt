package com.norremex.app

import androidx.compose.runtime.MutableState

// Akun nonaktif/sesi habis di tengah pakai: usir ke layar login, beri tahu kenapa.
internal suspend fun endSession(
    showError: (String, String) -> Unit,
    message: String?,
    loggedIn: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    enrollMode: MutableState<Boolean>,
    enrolled: MutableState<Boolean?>,
) {
    loggedIn.value = false
    scanning.value = false
    enrollMode.value = false
    // Reset to null rather than false, leaving the enrollment status unknown until it is loaded
    // again.
    enrolled.value = null
    showError("Sesi Berakhir", message ?: "Akun Anda tidak lagi aktif. Silakan login kembali atau hubungi pengelola.")
}
