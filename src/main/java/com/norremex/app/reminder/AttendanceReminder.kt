package com.norremex.app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * Menjadwalkan alarm pengingat berdasarkan jam mulai shift:
 *  - pre-check-in   : leadMinutes sebelum jam mulai shift
 *  - pengingat pulang: checkoutLeadMinutes sesudah jam selesai shift (jika diaktifkan)
 *
 * Alarm berulang harian — saat [AttendanceReminderReceiver] menyala, ia memanggil
 * [schedule] lagi untuk menjadwalkan hari berikutnya dgn jam shift terbaru (tersimpan
 * di [ReminderPrefs]), sehingga keduanya selalu mengikuti shift terbaru.
 *
 * Memakai setAndAllowWhileIdle (inexact) — pengingat toleran beberapa menit, jadi
 * tidak butuh izin SCHEDULE_EXACT_ALARM.
 */
object AttendanceReminder {

    /**
     * The receiver reads EXTRA_KIND and treats any value other than KIND_CHECKOUT as a check-in
     * reminder.
     */
    const val EXTRA_KIND = "reminder_kind"
    const val KIND_CHECKIN = "CHECKIN"
    const val KIND_CHECKOUT = "CHECKOUT"

    private const val REQ_CHECKIN = 43101
    private const val REQ_CHECKOUT = 43102

    /**
     * Hitung pemicu berikutnya (epoch ms) dari dua event yang masing-masing opsional:
     *  - checkin : shiftStartMinutes - leadMinutes
     *  - checkout: (shiftEndMinutes + checkoutLeadMinutes) jika prefs.remindCheckout aktif
     * Diambil yang paling dini tetapi masih di masa depan; jika keduanya lewat, ambil
     * yang lebih dini untuk besok. Null bila keduanya tidak bisa dihitung.
     */
    fun nextTriggerMillis(
        nowMs: Long,
        shiftStartMinutes: Int?,
        shiftEndMinutes: Int?,
        prefs: ReminderPrefs,
    ): Pair<Long, String>? {
        // Returns null when reminders are off, so schedule leaves no alarm set.
        if (!prefs.enabled) return null
        // This can go negative, e.g. start 00:10 with lead 15 gives -5, which the tomorrow branch
        // places at 23:55 today.
        val checkinMin = shiftStartMinutes?.minus(prefs.leadMinutes)
        val checkoutMin = if (prefs.remindCheckout && shiftEndMinutes != null) {
            shiftEndMinutes + prefs.checkoutLeadMinutes
        } else null

        // Both this and startOfDay use the device's default time zone, so they agree on where the
        // day starts.
        val nowMin = minutesOfDay(nowMs)
        // Kandidat masih di depan (minimal +1 menit dari sekarang).
        val ahead = listOfNotNull(
            checkinMin?.takeIf { it > nowMin + 1 }?.let { it to KIND_CHECKIN },
            checkoutMin?.takeIf { it > nowMin + 1 }?.let { it to KIND_CHECKOUT },
        )
        // Kalau tak ada yg di depan hari ini, ambil yang paling dini untuk besok.
        val (targetMin, kind) = (ahead.minByOrNull { it.first }
            ?: listOfNotNull(checkinMin, checkoutMin).minOrNull()?.let { m ->
                // tentukan jenisnya dari nilai terkecil
                when (m) {
                    // On a tie, the check-in kind wins.
                    checkinMin -> m to KIND_CHECKIN
                    else -> (checkoutMin ?: m) to KIND_CHECKOUT
                }
            })
            ?: return null

        val dayStart = startOfDay(nowMs)
        // The +1 margin counts a target in the current or next minute as passed, so the receiver
        // firing at 07:45 does not schedule 07:45 again.
        val tomorrow = targetMin <= nowMin + 1
        // Example: now 18:00, start 08:00, lead 15, end 17:00. Both have passed, so the target is
        // 465 and the trigger is today's midnight + 1905 min = 07:45 tomorrow.
        val trigger = dayStart + (targetMin + if (tomorrow) 24 * 60 else 0) * 60_000L
        return trigger to kind
    }

    /**
     * Jadwalkan ulang alarm berdasarkan jam shift (boleh null). Membatalkan dulu,
     * lalu memasang alarm baru jika pengingat aktif dan ada waktu yg bisa dihitung.
     */
    fun schedule(context: Context, shiftStartMinutes: Int?, shiftEndMinutes: Int?) {
        val prefs = ReminderPrefs(context)
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Cancelling first means that a disabled pref or a null result leaves no old alarm behind.
        cancel(context)

        if (!prefs.enabled) return
        val (atMs, kind) = nextTriggerMillis(System.currentTimeMillis(), shiftStartMinutes, shiftEndMinutes, prefs) ?: return
        val pi = pendingIntent(context, kind)

        try {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
        } catch (e: Exception) {
        }
    }

    fun cancel(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        listOf(KIND_CHECKIN, KIND_CHECKOUT).forEach { kind ->
            val pi = PendingIntent.getBroadcast(
                context, reqCode(kind),
                Intent(context, AttendanceReminderReceiver::class.java),
                flags(),
            )
            runCatching { alarm.cancel(pi) }
        }
    }

    private fun pendingIntent(context: Context, kind: String): PendingIntent {
        val intent = Intent(context, AttendanceReminderReceiver::class.java)
            .putExtra(EXTRA_KIND, kind)
        return PendingIntent.getBroadcast(context, reqCode(kind), intent, flags())
    }

    /**
     * One fixed code per kind, so cancel finds the alarm that schedule set.
     */
    private fun reqCode(kind: String): Int =
        if (kind == KIND_CHECKOUT) REQ_CHECKOUT else REQ_CHECKIN

    private fun minutesOfDay(ms: Long): Int {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }

    private fun startOfDay(ms: Long): Long {
        val c = Calendar.getInstance().apply {
            timeInMillis = ms
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        return c.timeInMillis
    }

    /** Parse "HH:MM" (boleh + detik) → menit sejak tengah malam, atau null. */
    fun parseHm(hm: String?): Int? {
        if (hm.isNullOrBlank()) return null
        // take(5) drops the seconds only when the hour has two digits; "8:00:00" becomes "8:00:",
        // which splits into three parts and yields null.
        val p = hm.take(5).split(":")
        if (p.size != 2) return null
        val h = p[0].toIntOrNull() ?: return null
        val m = p[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on Android 12+; FLAG_UPDATE_CURRENT replaces
     * the extras of a matching intent.
     */
    private fun flags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
