/*
 * Closes a successful face enrollment by showing a success message, clearing the scanning and
 * enroll-mode flags, and incrementing refreshKey so anything that reads that counter can reload.
 */
package com.norremex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Dipanggil setelah wajah sukses direkam: bersihkan state enroll + pesan.
internal suspend fun finishEnrollment(
    showSuccess: (String, String) -> Unit,
    scanning: MutableState<Boolean>,
    enrollMode: MutableState<Boolean>,
    refreshKey: MutableIntState,
) {
    showSuccess("Wajah Berhasil Direkam", "Data wajah Anda tersimpan. Absensi berikutnya akan diverifikasi otomatis.")
    scanning.value = false
    enrollMode.value = false
    refreshKey.intValue++
}
