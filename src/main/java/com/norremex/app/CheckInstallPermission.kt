/*
 * Shows a permission warning through the callback whenever the updater's permission-gated install
 * returns false.
 */
package com.norremex.app

import com.norremex.app.update.ApkUpdater

internal fun checkInstallPermission(updater: ApkUpdater, showWarn: (String, String) -> Unit) {
    if (!updater.installWithPermission()) {
        showWarn("Izinkan Pemasangan", "Aktifkan izin pemasangan lalu tekan Perbarui Sekarang lagi.")
    }
}
