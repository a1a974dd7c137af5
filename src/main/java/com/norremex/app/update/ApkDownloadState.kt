package com.norremex.app.update

/** State unduhan APK. */
sealed class ApkDownloadState {
    /** Belum dimulai / baru di-queue. */
    object Pending : ApkDownloadState()

    /** Sedang mengunduh. */
    data class Running(val downloaded: Long, val total: Long) : ApkDownloadState()

    /** Selesai. */
    object Success : ApkDownloadState()

    /** Gagal dengan kode [reason]. */
    data class Failed(val reason: Int) : ApkDownloadState()
}
