package com.norremex.app.reminder

import android.content.Context
import android.content.SharedPreferences

/**
 * Pengaturan pengingat absensi:
 *  - pre-check-in: peringatkan [leadMinutes] menit sebelum shift mulai
 *  - pengingat pulang: peringatkan [checkoutLeadMinutes] menit sesudah shift selesai
 *    (hanya bila [remindCheckout] aktif)
 * Default: 15 & 0, keduanya aktif.
 *
 * Juga menyimpan jam shift terakhir ("HH:MM") agar receiver bisa menjadwalkan ulang
 * pengingat hari berikutnya.
 */
class ReminderPrefs(context: Context) {
    /**
     * Using applicationContext keeps the prefs from holding on to a shorter-lived Context.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("reminder_prefs", Context.MODE_PRIVATE)

    /**
     * Defaults to true, so reminders are on until the user turns them off.
     */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(v) { prefs.edit().putBoolean(KEY_ENABLED, v).apply() }

    var leadMinutes: Int
        get() = prefs.getInt(KEY_LEAD, 15)
        set(v) { prefs.edit().putInt(KEY_LEAD, v.coerceIn(0, 120)).apply() }

    var remindCheckout: Boolean
        get() = prefs.getBoolean(KEY_CHECKOUT, true)
        set(v) { prefs.edit().putBoolean(KEY_CHECKOUT, v).apply() }

    var checkoutLeadMinutes: Int
        get() = prefs.getInt(KEY_CHECKOUT_LEAD, 0)
        set(v) { prefs.edit().putInt(KEY_CHECKOUT_LEAD, v.coerceIn(0, 120)).apply() }

    /** Simpan jam shift (HH:MM) untuk penjadwalan ulang di receiver. */
    fun saveShift(startHm: String?, endHm: String?) {
        // Passing null for either time removes that key, so the receiver later parses null for it.
        prefs.edit()
            .putString(KEY_SHIFT_START, startHm)
            .putString(KEY_SHIFT_END, endHm)
            .apply()
    }

    fun lastStartHm(): String? = prefs.getString(KEY_SHIFT_START, null)
    fun lastEndHm(): String? = prefs.getString(KEY_SHIFT_END, null)

    companion object {
        private const val KEY_ENABLED = "reminder_enabled"
        private const val KEY_LEAD = "reminder_lead_minutes"
        private const val KEY_CHECKOUT = "reminder_remind_checkout"
        private const val KEY_CHECKOUT_LEAD = "reminder_checkout_lead_minutes"
        private const val KEY_SHIFT_START = "reminder_shift_start"
        private const val KEY_SHIFT_END = "reminder_shift_end"
    }
}
