/*
 * Handles a fired reminder alarm: shows the check-in or check-out notification when reminders are
 * enabled, then reschedules from the shift times saved in ReminderPrefs, because each alarm fires
 * only once.
 */
package com.norremex.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norremex.app.update.AppNotifications

/**
 * Menampilkan notifikasi pengingat (pre-check-in / pengingat check-out) bila diaktifkan,
 * lalu menjadwalkan ulang alarm untuk hari berikutnya memakai jam shift terbaru.
 */
class AttendanceReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the kind extra is treated as a check-in reminder.
        val kind = intent.getStringExtra(AttendanceReminder.EXTRA_KIND) ?: AttendanceReminder.KIND_CHECKIN
        val prefs = ReminderPrefs(context)

        // When reminders are disabled, no notification is shown, but the reschedule below still
        // runs and only cancels pending alarms.
        if (prefs.enabled) {
            val notifications = AppNotifications(context)
            val id: Int
            val title: String
            val text: String
            if (kind == AttendanceReminder.KIND_CHECKOUT) {
                id = 4302
                title = "Jangan Lupa Absen Pulang"
                text = "Saatnya pulang kerja. Buka aplikasi untuk melakukan absen pulang (check-out) hari ini."
            } else {
                id = 4301
                title = "Waktunya Absen Masuk"
                text = "Jangan lupa absen masuk sebelum shift dimulai. Buka aplikasi, lalu lakukan absen masuk (check-in)."
            }
            notifications.show(id, title, text)
        }

        // Jadwalkan ulang hari berikutnya dgn jam shift terakhir yg tersimpan.
        val startMin = AttendanceReminder.parseHm(prefs.lastStartHm())
        val endMin = AttendanceReminder.parseHm(prefs.lastEndHm())
        // parseHm yields null for a missing or malformed saved time; with both null, schedule
        // cancels and sets no new alarm.
        AttendanceReminder.schedule(context, startMin, endMin)
    }
}
