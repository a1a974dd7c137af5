/*
 * Downloads a newer APK described by a ServerUpdateInfo and hands it to the system package
 * installer. It can queue the file with DownloadManager or stream it over HttpURLConnection on the
 * IO dispatcher. Both paths write into the same updates folder and record the file's absolute path
 * in private SharedPreferences, which lastApkFile, installLastApk and cleanupDownloadedApk read
 * back, so a download must finish before installing. The DownloadManager path also stores the
 * queued id, which downloadState polls and the completion receiver compares against incoming
 * broadcasts.
 */
package com.norremex.app.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.norremex.app.BuildConfig
import com.norremex.app.api.ServerUpdateInfo
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Updater APK dari server.
 *
 * Dua mode unduh:
 *  - Manual  : file diunduh langsung via HttpURLConnection lalu dipasang
 *              lewat FileProvider.
 *  - Download Manager: pakai DownloadManager bawaan Android,
 *              menyimpan ke getExternalFilesDir(null)/updates supaya
 *              FileProvider bisa mengakses path yang sama.
 */
class ApkUpdater(private val context: Context) {

    companion object {
        private const val TAG = "ApkUpdater"
        private const val PREFS = "apk_updater"
        private const val KEY_SKIPPED_CODE = "skipped_version_code"
        private const val KEY_LAST_DOWNLOAD_ID = "last_download_id"
        private const val KEY_LAST_APK_PATH = "last_apk_path"
        const val UPDATE_DIR = "updates"
    }

    /**
     * One preferences file holds the skipped version, the last download id and the last APK path,
     * and both download modes and the completion receiver share it.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun currentVersionCode(): Int = BuildConfig.VERSION_CODE
    fun currentVersionName(): String = BuildConfig.VERSION_NAME

    /** Apakah versi kode ini sebelumnya pernah di-skip pengguna. */
    fun isSkipped(versionCode: Int): Boolean =
        prefs.getInt(KEY_SKIPPED_CODE, -1) == versionCode

    /** Tandai versi kode ini sebagai di-skip (tidak prompt lagi). */
    fun markSkipped(versionCode: Int) {
        // Only one skipped code is stored, so marking a new version replaces the previous one, and
        // isSkipped then returns true just for the latest.
        prefs.edit().putInt(KEY_SKIPPED_CODE, versionCode).apply()
    }

    private fun updateDir(): File {
        // Falls back to internal filesDir when getExternalFilesDir returns null, for example when
        // shared storage is unavailable; mkdirs does nothing harmful if the folder already exists.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, UPDATE_DIR).apply { mkdirs() }
    }

    /** File APK di dalam updateDir(); nama yang keluar dari folder ditolak. */
    private fun updateFile(fileName: String): File {
        val dir = updateDir()
        val file = File(dir, fileName)
        // Canonicalising both sides resolves ".." and symlinks, so a name like "../x.apk" or
        // "a/b.apk" gets a parent other than the updates folder and throws
        // IllegalArgumentException, which both download methods catch and report as failure.
        require(file.canonicalFile.parentFile == dir.canonicalFile) {
            "Nama file APK tidak valid: $fileName"
        }
        return file
    }

    // =========================================================================
    // Mode Download Manager
    // =========================================================================

    /**
     * Antrekan APK ke DownloadManager. Mengembalikan downloadId.
     * Disimpan ke getExternalFilesDir() supaya FileProvider
     * bisa membaca filenya untuk dipasang oleh Package Installer.
     * Kembali -1 bila gagal.
     */
    fun startDownload(info: ServerUpdateInfo): Long {
        return try {
            // For versionName 2.3 this gives NorreMex-v2.3.apk; the manual path builds the same
            // name, so both modes target the same file for a given version.
            val fileName = "NorreMex-v${info.versionName}.apk"
            val target = updateFile(fileName)
            // Hapus file lama dengan nama sama.
            target.takeIf { it.exists() }?.delete()

            // Simpan path target absolut sebelum enqueue.
            prefs.edit().putString(KEY_LAST_APK_PATH, target.absolutePath).apply()

            // The path is saved before enqueueing so lastApkFile can find the file after
            // completion; it matches the relative destination "updates/<name>" passed to
            // setDestinationInExternalFilesDir.
            val request = DownloadManager.Request(Uri.parse(info.apkUrl)).apply {
                setTitle("Memperbarui Aplikasi")
                setDescription("Mengunduh versi ${info.versionName}…")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE
                )
                setDestinationInExternalFilesDir(context, null, "$UPDATE_DIR/$fileName")
                // Metered and roaming networks are allowed, so the download does not wait for
                // Wi-Fi.
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setMimeType("application/vnd.android.package-archive")
            }

            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = dm.enqueue(request)
            // The stored id lets the completion receiver ignore broadcasts for other downloads.
            prefs.edit().putInt(KEY_LAST_DOWNLOAD_ID, id.toInt()).apply()
            id
        } catch (e: Exception) {
            // Any failure, including a rejected file name or an unparsable URL, returns -1 instead
            // of throwing.
            Log.e(TAG, "startDownload gagal", e)
            -1L
        }
    }

    /**
     * Baca status unduhan DownloadManager untuk downloadId.
     */
    fun downloadState(downloadId: Long): ApkDownloadState {
        return try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(downloadId)
            // A null cursor or an empty one (unknown or removed id) is reported as Failed(-1), the
            // same value used for exceptions, so -1 is not a DownloadManager reason code.
            val cursor = dm.query(query) ?: return ApkDownloadState.Failed(-1)
            cursor.use { c ->
                if (!c.moveToFirst()) return ApkDownloadState.Failed(-1)
                val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val downloaded =
                    c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                // Paused and any other status map to Running with the current byte counts, so a
                // poller keeps waiting; total is -1 until DownloadManager knows the size.
                when (status) {
                    DownloadManager.STATUS_PENDING -> ApkDownloadState.Pending
                    DownloadManager.STATUS_RUNNING -> ApkDownloadState.Running(downloaded, total)
                    DownloadManager.STATUS_SUCCESSFUL -> ApkDownloadState.Success
                    DownloadManager.STATUS_FAILED -> {
                        // Failed carries DownloadManager's own reason code for the failure.
                        val reason = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        ApkDownloadState.Failed(reason)
                    }
                    else -> ApkDownloadState.Running(downloaded, total)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "downloadState gagal", e)
            ApkDownloadState.Failed(-1)
        }
    }

    // =========================================================================
    // Mode Unduh Manual: HttpURLConnection langsung, progress dilaporkan
    // lewat callback, file langsung ditulis ke updateDir() supaya FileProvider
    // menemukannya.
    // =========================================================================

    /**
     * Unduh APK langsung via HttpURLConnection di Dispatchers.IO.
     * onProgress dipanggil di Main thread supaya callback
     * bisa langsung menyentuh state UI.
     */
    suspend fun downloadApkManually(
        info: ServerUpdateInfo,
        onProgress: (downloaded: Long, total: Long) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // Declared outside try so finally can disconnect it even when an exception skips the
        // normal disconnect.
        var conn: HttpURLConnection? = null
        try {
            val fileName = "NorreMex-v${info.versionName}.apk"
            val outFile = updateFile(fileName)
            outFile.takeIf { it.exists() }?.delete()

            val url = URL(info.apkUrl)
            conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 20000
                readTimeout = 30000
                requestMethod = "GET"
                setRequestProperty("Accept", "*/*")
            }
            conn.connect()
            val code = conn.responseCode
            // Any non-2xx code returns false; redirects are followed first, though
            // HttpURLConnection does not follow one that switches protocol, such as HTTP to HTTPS.
            if (code !in 200..299) {
                Log.e(TAG, "manual download HTTP $code")
                return@withContext false
            }

            // contentLengthLong is -1 when the server sends no length, so onProgress may receive
            // total = -1.
            val total = conn.contentLengthLong
            var downloaded = 0L
            conn.inputStream.use { input ->
                FileOutputStream(outFile).use { out ->
                    val buffer = ByteArray(65536)
                    var n: Int
                    // The loop ends when read returns -1 at end of stream.
                    while (input.read(buffer).also { n = it } > 0) {
                        out.write(buffer, 0, n)
                        downloaded += n
                        // One Main dispatch per chunk means a 20 MiB APK read in 64 KiB chunks
                        // triggers at least 320 callbacks, and each write waits for its callback
                        // to run.
                        withContext(Dispatchers.Main) { onProgress(downloaded, total) }
                    }
                    out.flush()
                }
            }
            conn.disconnect()

            // The result is true when a non-empty file was written, and only then is its path
            // saved for lastApkFile and installLastApk.
            val ok = outFile.exists() && outFile.length() > 0
            if (ok) prefs.edit().putString(KEY_LAST_APK_PATH, outFile.absolutePath).apply()
            ok
        } catch (e: Exception) {
            Log.e(TAG, "downloadApkManually gagal", e)
            false
        } finally {
            // runCatching absorbs errors from disconnecting a second time after the success path
            // already did.
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * File APK yang terakhir diunduh menurut path tersimpan. Kosong bila
     * belum ada/sudah hilang dari storage.
     */
    fun lastApkFile(): File? {
        // Returns null when no path is saved or the file is gone or empty, so callers never
        // install a zero-byte APK.
        val saved = prefs.getString(KEY_LAST_APK_PATH, null) ?: return null
        val file = File(saved)
        return file.takeIf { it.exists() && it.length() > 0 }
    }

    /** Buka Package Installer untuk APK terakhir lewat FileProvider. */
    fun installLastApk(): Boolean {
        val file = lastApkFile() ?: return false
        return try {
            // The authority must match a FileProvider whose paths cover the updates folder;
            // otherwise getUriForFile throws and this method returns false.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Read permission lets the installer open the content URI, and NEW_TASK is needed
                // because context may not be an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "installLastApk gagal", e)
            false
        }
    }

    fun canInstallPackages(): Boolean {
        // From Android 8.0 the user grants install permission per app; earlier versions rely on
        // the global unknown-sources setting, so true is returned there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    /** Buka layar pengaturan izin pemasangan dari sumber tidak dikenal. */
    fun openInstallPermissionSettings() {
        try {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Opens the per-app toggle for this package, while older versions only offer the
                // general security screen.
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:${context.packageName}"))
            } else {
                Intent(Settings.ACTION_SECURITY_SETTINGS)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "openInstallPermissionSettings gagal", e)
        }
    }

    /** Pasang APK bila izin ada; bila belum, buka pengaturan izinnya. */
    fun installWithPermission(): Boolean {
        // After false the caller must try again once the user returns from settings, because
        // nothing here waits for the grant.
        if (canInstallPackages()) {
            return installLastApk()
        }
        openInstallPermissionSettings()
        return false
    }

    /**
     * Hapus APK hasil unduhan (manual maupun DownloadManager), isi folder
     * updates, dan tracker-nya di preferensi.
     */
    fun cleanupDownloadedApk() {
        runCatching {
            // The saved file is deleted first, then everything in the updates folder; an exception
            // stops the remaining steps and can leave the preference keys in place.
            lastApkFile()?.delete()
            updateDir().listFiles()?.forEach { it.delete() }
            prefs.edit().remove(KEY_LAST_APK_PATH).remove(KEY_LAST_DOWNLOAD_ID).apply()
        }
    }

    fun clearIfUpgraded(releaseVersionCode: Int) {
        // For example, running version 42 with a release code of 42 or lower deletes the
        // downloaded APK, because that release is already installed.
        if (currentVersionCode() >= releaseVersionCode) {
            cleanupDownloadedApk()
        }
    }

    /**
     * Daftarkan receiver yang memanggil onDone saat unduhan DownloadManager
     * dengan ID tersimpan selesai.
     */
    fun registerDownloadCompleteReceiver(
        versionCode: Int,
        onDone: () -> Unit
    ): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // The saved id is read when each broadcast arrives, so after a later startDownload
                // only the newest download triggers onDone.
                if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
                val receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                val savedId = prefs.getInt(KEY_LAST_DOWNLOAD_ID, -1).toLong()
                if (receivedId != savedId) return
                onDone()
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The download provider, another app, sends the completion broadcast.
            context.registerReceiver(
                receiver, filter, Context.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        // The caller owns the receiver and must unregister it from the same context when done.
        return receiver
    }

    /**
     * Returns 0 when no valid APK is recorded.
     */
    fun downloadedApkSize(): Long = lastApkFile()?.length() ?: 0L

    fun apkExists(): Boolean = lastApkFile() != null
}
