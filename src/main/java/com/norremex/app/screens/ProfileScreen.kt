/*
 * Shows the signed-in employee's profile together with account settings: identity, details,
 * password, face data, biometric login and attendance reminders. On entry ProfileScreen loads the
 * profile through loadProfile into remembered holders, and only then asks ApiClient whether a face
 * is enrolled. The switches and reminder values start from BiometricPrefs and ReminderPrefs and
 * write back to them on every change. Each reminder change ends with reschedule, which calls
 * AttendanceReminder.schedule with the stored shift hours. Photo picking and the password dialog
 * run their requests on the screen's coroutine scope and report results through onNotify.
 * ProfileCard, InfoRow, SettingRow, BrandSwitch and PasswordField give every section the same
 * layout.
 */
package com.norremex.app.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norremex.app.R
import com.norremex.app.api.ApiClient
import com.norremex.app.api.MeResponse
import com.norremex.app.biometric.BiometricPrefs
import com.norremex.app.reminder.AttendanceReminder
import com.norremex.app.reminder.ReminderPrefs
import com.norremex.app.ui.components.BrandTopBar
import com.norremex.app.ui.theme.KartiniColors
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    api: ApiClient,
    biometricPrefs: BiometricPrefs,
    onNotify: (success: Boolean, title: String, message: String) -> Unit,
    onRecordFace: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // Work launched here is cancelled when the profile screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps one ReminderPrefs instance for the life of the screen instead of building a
    // new one on each recomposition.
    val reminderPrefs = remember { ReminderPrefs(context) }
    // me stays null until loadProfile fills it. Meanwhile every use below falls back to
    // api.employeeName(), api.employeeCode() or a dash.
    val me = remember { mutableStateOf<MeResponse?>(null) }
    val photoBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val busy = remember { mutableStateOf(true) }
    // Passed to loadProfile along with the other holders. When true, a warning card is shown; the
    // password dialog's result callback sets it back to false.
    val pwIsDefault = remember { mutableStateOf(false) }
    val photoBusy = remember { mutableStateOf(false) }
    var faceEnrolled by remember { mutableStateOf(false) }
    // These values are read from prefs only on the first composition. After that, each toggle sets
    // the local var and the pref together, which keeps the two equal.
    var bioOn by remember { mutableStateOf(biometricPrefs.isEnabled) }
    var remOn by remember { mutableStateOf(reminderPrefs.enabled) }
    var lead by remember { mutableIntStateOf(reminderPrefs.leadMinutes) }
    var remOut by remember { mutableStateOf(reminderPrefs.remindCheckout) }
    var showPw by remember { mutableStateOf(false) }

    // The order matters: the face-enrollment query starts only after loadProfile returns.
    // runCatching turns any failure of that query into "not enrolled".
    LaunchedEffect(Unit) {
        loadProfile(reminderPrefs, context, api, me, photoBitmap, busy, pwIsDefault)
        faceEnrolled = runCatching { api.getFaceEnrollment().enrolled }.getOrDefault(false)
    }
    // photoBusy is set before the coroutine is launched, so the change-photo button turns into a
    // spinner immediately, even before pickPhoto starts.
    val pickImage = rememberImagePicker { uri ->
        photoBusy.value = true
        scope.launch { pickPhoto(onNotify, api, uri, context, photoBusy, photoBitmap) }
    }
    // Simpan pengaturan pengingat lalu jadwalkan ulang dari jam shift tersimpan.
    fun reschedule() {
        // Uses the last shift start and end stored in ReminderPrefs rather than the loaded
        // profile, so it can run before me has been filled.
        AttendanceReminder.schedule(
            context, AttendanceReminder.parseHm(reminderPrefs.lastStartHm()), AttendanceReminder.parseHm(reminderPrefs.lastEndHm())
        )
    }

    Column(Modifier.fillMaxSize().background(KartiniColors.creamBg)) {
        BrandTopBar("Profil", "Akun & pengaturan")
        if (busy.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = KartiniColors.brandGreen,
                trackColor = KartiniColors.brandGreenSoft
            )
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val m = me.value
            ProfileCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(64.dp).clip(CircleShape).background(KartiniColors.brandGreenSoft),
                        contentAlignment = Alignment.Center
                    ) {
                        val bmp = photoBitmap.value
                        // A loaded bitmap is cropped to fill the 64dp circle. Without one, a 34dp
                        // avatar icon sits centred inside it.
                        if (bmp != null) Image(bmp.asImageBitmap(), "Foto profil", Modifier.size(64.dp), contentScale = ContentScale.Crop)
                        else Icon(painterResource(R.drawable.ic_avatar_user), null, Modifier.size(34.dp), tint = KartiniColors.brandGreen)
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // Before the profile arrives, the name comes from api.employeeName(), so
                        // the header is never blank.
                        Text(m?.fullName ?: api.employeeName(), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = KartiniColors.onSurface)
                        Text(m?.position ?: "-", fontSize = 12.5.sp, color = KartiniColors.onSurfaceMuted)
                    }
                    // While photoBusy is true the spinner takes the button's place, so a second
                    // pick cannot start during an upload.
                    if (photoBusy.value) CircularProgressIndicator(Modifier.size(22.dp), color = KartiniColors.brandGreen, strokeWidth = 2.dp)
                    else Button(
                        onClick = pickImage,
                        colors = ButtonDefaults.buttonColors(containerColor = KartiniColors.brandGreen),
                        content = ComposableSingletonsProfileScreen.changePhotoLabel
                    )
                }
            }

            // Tapping anywhere on this warning opens the same password dialog as the Ubah button
            // below.
            if (pwIsDefault.value) {
                Card(
                    Modifier.fillMaxWidth().clickable { showPw = true },
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = KartiniColors.statusWarnBg)
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Text("Password masih default", fontWeight = FontWeight.Bold, color = KartiniColors.statusWarnFg)
                        Text("Segera ganti password Anda demi keamanan akun.", fontSize = 12.5.sp, color = KartiniColors.statusWarnFg)
                    }
                }
            }

            ProfileCard {
                InfoRow("Kode Karyawan", m?.employeeCode ?: api.employeeCode())
                InfoRow("Jabatan", m?.position ?: "-")
                InfoRow("Perusahaan", m?.companyName ?: "-")
                InfoRow("Telepon", m?.phone ?: "-")
                InfoRow(
                    "Shift",
                    when {
                        m == null -> "-"
                        // On a day off the default shift name is added in brackets when present,
                        // for example "Libur hari ini (Day)"; otherwise the bare text is shown.
                        m.isOffToday -> "Libur hari ini" + (m.defaultShiftName?.let { " ($it)" } ?: "")
                        else -> listOfNotNull(m.shiftName, listOfNotNull(m.shiftStart?.take(5), m.shiftEnd?.take(5))
                            .joinToString("–").ifBlank { null }).joinToString(" • ").ifBlank { "-" }
                    }
                )
                // A quota of 12 is shown as "12 hari"; a null quota or a missing profile shows
                // "-".
                InfoRow("Sisa Kuota Cuti", m?.leaveQuota?.let { "$it hari" } ?: "-")
            }

            ProfileCard {
                SettingRow("Password", "Ganti password login Anda") {
                    OutlinedButton(onClick = { showPw = true }) { Text("Ubah", fontSize = 12.5.sp, color = KartiniColors.brandGreen) }
                }
                // Both branches call onRecordFace. Only the styling differs: a text button once a
                // face is on file, and a filled button otherwise.
                SettingRow("Data Wajah", if (faceEnrolled) "Wajah sudah terekam" else "Wajah belum direkam") {
                    if (faceEnrolled) TextButton(onClick = onRecordFace, content = ComposableSingletonsProfileScreen.recordFaceAgainLabel)
                    else Button(
                        onClick = onRecordFace,
                        colors = ButtonDefaults.buttonColors(containerColor = KartiniColors.brandGreen),
                        content = ComposableSingletonsProfileScreen.recordFaceLabel
                    )
                }
                // On devices without biometric hardware the whole row is left out.
                if (biometricPrefs.isHardwareAvailable) {
                    SettingRow("Login Biometrik", "Masuk dengan sidik jari/wajah perangkat") {
                        // Turning the switch on only stores the flag and tells the user to log in
                        // again so credentials can be saved. Turning it off also clears any stored
                        // credentials.
                        BrandSwitch(bioOn) { on ->
                            bioOn = on
                            biometricPrefs.setEnabled(on)
                            if (on) onNotify(true, "Login Biometrik Aktif", "Masuk sekali lagi dengan kode & password untuk menyimpannya di perangkat ini.")
                            else biometricPrefs.clearCredentials()
                        }
                    }
                }
            }

            ProfileCard {
                SettingRow("Pengingat Absen", "Notifikasi sebelum shift dimulai") {
                    // Each toggle updates the local state, the stored pref and the schedule, in
                    // that order.
                    BrandSwitch(remOn) { remOn = it; reminderPrefs.enabled = it; reschedule() }
                }
                // The lead and checkout rows are shown only while reminders are on. Their stored
                // values are kept while the rows are hidden.
                if (remOn) {
                    SettingRow("Ingatkan", "$lead menit sebelum shift") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Writes lead minus 5 (or plus 5 on the next button) to prefs and then
                            // reads the value back, so the label always shows what prefs actually
                            // stored. For example, a lead of 15 writes 10, and the label then
                            // shows the stored value.
                            TextButton(onClick = { reminderPrefs.leadMinutes = lead - 5; lead = reminderPrefs.leadMinutes; reschedule() }, content = ComposableSingletonsProfileScreen.leadMinusFiveLabel)
                            TextButton(onClick = { reminderPrefs.leadMinutes = lead + 5; lead = reminderPrefs.leadMinutes; reschedule() }, content = ComposableSingletonsProfileScreen.leadPlusFiveLabel)
                        }
                    }
                    SettingRow("Pengingat Pulang", "Ingatkan absen pulang saat shift selesai") {
                        // Same order as the reminder switch: state, then pref, then reschedule.
                        BrandSwitch(remOut) { remOut = it; reminderPrefs.remindCheckout = it; reschedule() }
                    }
                }
            }

            // Logout is left entirely to the host through onLogout; this screen clears nothing
            // itself.
            OutlinedButton(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = KartiniColors.statusBadFg),
                content = ComposableSingletonsProfileScreen.logoutLabel
            )
        }
    }

    // The dialog's field state is remembered inside this branch. It is dropped when showPw turns
    // false, so each opening starts with empty fields and no error.
    if (showPw) {
        val current = remember { mutableStateOf("") }
        val newPw = remember { mutableStateOf("") }
        val error = remember { mutableStateOf("") }
        val loading = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!loading.value) showPw = false },
            title = ComposableSingletonsProfileScreen.changePasswordTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Editing either field clears the previous error message.
                    PasswordField("Password saat ini", current.value) { current.value = it; error.value = "" }
                    PasswordField("Password baru", newPw.value) { newPw.value = it; error.value = "" }
                    if (error.value.isNotEmpty()) Text(error.value, color = KartiniColors.statusBadFg, fontSize = 12.5.sp)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !loading.value && current.value.isNotEmpty() && newPw.value.isNotEmpty(),
                    onClick = {
                        loading.value = true
                        scope.launch {
                            // submitPasswordChange receives the field, error and loading holders.
                            // When it invokes the callback, the dialog closes, the
                            // default-password warning is hidden and ok, title and message are
                            // passed to onNotify.
                            submitPasswordChange(api, current, newPw, error, loading) { ok, title, msg ->
                                showPw = false
                                pwIsDefault.value = false
                                onNotify(ok, title, msg)
                            }
                        }
                    }
                ) {
                    // The label switches to a saving text while loading is true.
                    Text(if (loading.value) "Menyimpan…" else "Simpan", color = KartiniColors.brandGreen, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showPw = false }, enabled = !loading.value, content = ComposableSingletonsProfileScreen.cancelLabel)
            },
            containerColor = KartiniColors.creamSurface
        )
    }
}

@Composable
private fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    // Gives every profile section the same white, rounded, slightly raised card, with 16dp inner
    // padding and 10dp between children.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // The label takes the spare width through weight, which pushes the value to the row's right
    // end.
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), fontSize = 12.5.sp, color = KartiniColors.onSurfaceMuted)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = KartiniColors.onSurface)
    }
}

@Composable
private fun SettingRow(title: String, subtitle: String, action: @Composable () -> Unit) {
    // The title column takes the spare width, so the action slot always sits at the right edge,
    // 8dp from the text.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = KartiniColors.onSurface)
            Text(subtitle, fontSize = 12.sp, color = KartiniColors.onSurfaceMuted)
        }
        Spacer(Modifier.width(8.dp))
        action()
    }
}

@Composable
private fun BrandSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // A Switch with only the checked track recoloured to the brand green; the other colours stay
    // at their defaults.
    Switch(
        checked = checked,
        onCheckedChange = onChange,
        colors = SwitchDefaults.colors(checkedTrackColor = KartiniColors.brandGreen)
    )
}

@Composable
private fun PasswordField(label: String, value: String, onChange: (String) -> Unit) {
    // Masks input and asks for a password keyboard; the value is held by the caller.
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = true,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth()
    )
}
