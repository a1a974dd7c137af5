/*
 * Posts high-priority notifications for updates and server messages. It also keeps a persisted,
 * capped set of string ids that have already been shown, so callers can skip repeats. Callers
 * check isShown, then record ids with markShown or markAllShown; forget reopens an id. Each post
 * ensures the channel, checks the notification permission, then builds a tap intent back to
 * MainActivity.
 */
package com.norremex.app.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.norremex.app.MainActivity
import com.norremex.app.R

/**
 * Helper notifikasi pembaruan aplikasi dan informasi dari server.
 *
 * Channel: "norremex_updates" IMPORTANCE_HIGH.
 * On-device dedupe: SharedPreferences menyimpan setStringSet id notifikasi yang sudah
 * pernah ditampilkan.
 */
class AppNotifications(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun ensureChannel() {
        // Channels exist only from Android 8.0, so older versions return here without creating
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is returned untouched, so edits to the name or description here do
        // not reach installs that already created it.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Notifikasi pembaruan aplikasi dan informasi dari server"
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
    }

    /** id notifikasi yang sudah pernah ditampilkan. */
    private fun shownIds(): MutableSet<String> =
        (prefs.getStringSet(KEY_SHOWN_IDS, emptySet()) ?: emptySet()).toMutableSet()

    fun isShown(id: String): Boolean = shownIds().contains(id)

    fun markShown(id: String) {
        val set = shownIds()
        set.add(id)
        // Batasi jumlah entri yang disimpan ke MAX_KEEP.
        val capped = if (set.size > MAX_KEEP) set.toList().takeLast(MAX_KEEP).toSet() else set
        // The cap keeps the last MAX_KEEP entries in the set's iteration order. For example, with
        // 200 stored ids plus one new one, the 201-element list drops its first element before
        // saving.
        prefs.edit().putStringSet(KEY_SHOWN_IDS, capped).apply()
    }

    /** Tandai semua id sebagai sudah-tampil. */
    fun markAllShown(ids: Collection<String>) {
        // An empty collection returns without writing to storage.
        if (ids.isEmpty()) return
        val set = shownIds()
        set.addAll(ids)
        val capped = if (set.size > MAX_KEEP) set.toList().takeLast(MAX_KEEP).toSet() else set
        prefs.edit().putStringSet(KEY_SHOWN_IDS, capped).apply()
    }

    /** Lupakan id, supaya notifikasinya bisa ditampilkan lagi. */
    fun forget(id: String) {
        val set = shownIds()
        set.remove(id)
        // Removing can only shrink the set, so no cap is applied here.
        prefs.edit().putStringSet(KEY_SHOWN_IDS, set).apply()
    }

    /**
     * Tampilkan notifikasi. Return true bila berhasil ([POST_NOTIFICATIONS] diizinkan
     * dan tidak melempar SecurityException). [id] dipakai sebagai id NotificationManager.
     */
    fun show(id: Int, title: String, body: String?): Boolean {
        // The channel is created before the permission check, so it exists even when posting is
        // refused.
        ensureChannel()
        // Guard izin POST_NOTIFICATIONS (Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }

        val tapIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // id is used both as the PendingIntent request code and as the notification id. Each id
        // therefore gets its own tap intent, and posting again with the same id replaces the
        // earlier notification. CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
        // stacking a new one.
        val tapPi = PendingIntent.getActivity(context, id, tapIntent, flags)

        val notif: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_kartini)
            .setContentTitle(title)
            .setContentText(body ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(body ?: ""))
            .setAutoCancel(true)
            .setContentIntent(tapPi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // A SecurityException from notify becomes a false result instead of propagating to the
        // caller.
        return try {
            NotificationManagerCompat.from(context).notify(id, notif)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    companion object {
        const val CHANNEL_ID = "norremex_updates"
        private const val CHANNEL_NAME = "Pembaruan & Informasi"
        private const val PREFS = "app_notifications"
        private const val KEY_SHOWN_IDS = "shown_notif_ids"
        private const val MAX_KEEP = 200
    }
}
