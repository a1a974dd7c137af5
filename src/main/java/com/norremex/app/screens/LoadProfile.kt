/*
 * Fetches the signed-in user's profile into caller-owned Compose state, shows its photo, then
 * syncs the default-password flag and the shift reminder. The profile fetch, the photo and busy
 * run before the password-status call, so the screen is freed first.
 */
package com.norremex.app.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.norremex.app.api.ApiClient
import com.norremex.app.api.MeResponse
import com.norremex.app.reminder.AttendanceReminder
import com.norremex.app.reminder.ReminderPrefs

internal suspend fun loadProfile(
    reminderPrefs: ReminderPrefs,
    context: Context,
    api: ApiClient,
    me: MutableState<MeResponse?>,
    photoBitmap: MutableState<Bitmap?>,
    busy: MutableState<Boolean>,
    pwIsDefault: MutableState<Boolean>,
) {
    // A failed fetch yields null instead of throwing, and that null photo is still passed to
    // applyBase64.
    me.value = runCatching { api.getMe() }.getOrNull()
    applyBase64(photoBitmap, me.value?.photoBase64)
    // Cleared before the password-status request, so the screen never waits on that second call.
    busy.value = false

    // Status password default.
    runCatching { api.getPasswordStatus() }.getOrNull()?.let { pwIsDefault.value = it.isDefault }

    // Sinkronkan reminder shift + jadwal alarm.
    // A failed fetch keeps the saved shift and its alarm.
    if (me.value != null && me.value?.isOffToday != true) {
        // Keeps the first five characters, e.g. "08:00:00" becomes "08:00".
        val (s, e) = me.value?.shiftStart?.take(5) to me.value?.shiftEnd?.take(5)
        reminderPrefs.saveShift(s, e)
        // Prefs keep the trimmed "HH:mm" text, while the alarm is scheduled from the untrimmed
        // shift strings through parseHm.
        AttendanceReminder.schedule(
            context,
            AttendanceReminder.parseHm(me.value?.shiftStart),
            AttendanceReminder.parseHm(me.value?.shiftEnd),
        )
    }
}
