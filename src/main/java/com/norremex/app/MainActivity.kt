/*
 * Hosts the app's Compose UI in a single activity. onCreate builds the shared service objects once
 * and hands them to AppRoot, which holds all state that spans screens. AppRoot picks the login
 * screen, the face scan or the tabbed MainShell from its loggedIn and scanning flags, and draws a
 * notice card and an update dialog over that content. Screens report results through the show
 * callbacks, each of which replaces the single current notice. Screens also change state by
 * setting the MutableState objects passed down to them; for example, a tab starts a scan by
 * setting scanType and scanning. After each login, one effect checks face enrolment, app updates
 * and server notifications.
 */
package com.norremex.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.norremex.app.api.ApiClient
import com.norremex.app.api.MeResponse
import com.norremex.app.api.ServerUpdateInfo
import com.norremex.app.biometric.BiometricLoginButton
import com.norremex.app.biometric.BiometricPrefs
import com.norremex.app.face.FaceRepository
import com.norremex.app.face.FaceScanView
import com.norremex.app.location.LocationValidator
import com.norremex.app.screens.HistoryScreen
import com.norremex.app.screens.HomeScreen
import com.norremex.app.screens.LeaveScreen
import com.norremex.app.screens.OpsScreen
import com.norremex.app.screens.OvertimeScreen
import com.norremex.app.screens.ProfileScreen
import com.norremex.app.ui.components.AppNotice
import com.norremex.app.ui.components.AppNoticeCard
import com.norremex.app.ui.components.BrandImage
import com.norremex.app.ui.components.NoticeKind
import com.norremex.app.ui.theme.BrandingPalette
import com.norremex.app.ui.theme.KartiniColors
import com.norremex.app.ui.theme.NorreMexTheme
import com.norremex.app.update.ApkUpdater
import com.norremex.app.update.AppNotifications
import com.norremex.app.update.UpdateDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    /**
     * These four fields are assigned in onCreate before setContent, and the composition that uses
     * them is created only after that.
     */
    private lateinit var api: ApiClient
    private lateinit var locationValidator: LocationValidator
    private lateinit var biometricPrefs: BiometricPrefs
    private lateinit var updater: ApkUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = ApiClient(this)
        locationValidator = LocationValidator(this)
        biometricPrefs = BiometricPrefs(this)
        updater = ApkUpdater(this)
        // The stored branding is loaded before setContent, so the first composition already uses
        // it in the login logo and texts.
        BrandingPalette.loadFromPrefs(this)
        api.warmUp()
        setContent {
            NorreMexTheme { AppRoot(api, locationValidator, biometricPrefs, updater) }
        }
    }
}

/**
 * The declaration order is the order of the navigation bar. The icon field holds a drawable
 * resource id for painterResource.
 */
private enum class Tab(val label: String, val icon: Int) {
    ABSEN("Absen", R.drawable.ic_tab_absen),
    RIWAYAT("Riwayat", R.drawable.ic_tab_riwayat),
    IZIN("Izin", R.drawable.ic_tab_izin),
    LEMBUR("Lembur", R.drawable.ic_tab_lembur),
    PROFIL("Profil", R.drawable.ic_tab_profile),
    OPERASIONAL("Operasional", R.drawable.ic_tab_operasional),
}

@Composable
private fun AppRoot(
    api: ApiClient,
    locationValidator: LocationValidator,
    biometricPrefs: BiometricPrefs,
    updater: ApkUpdater,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states use remember, so they last across recompositions but start over if the activity
    // is recreated. loggedIn starts from the stored session, so a logged-in user skips the login
    // screen.
    val loggedIn = remember { mutableStateOf(api.isLoggedIn()) }
    val scanning = remember { mutableStateOf(false) }
    val enrollMode = remember { mutableStateOf(false) }
    // A null value means enrolment is unknown, either not yet checked or the check failed. Only
    // false forces the next scan into enrolment.
    val enrolled = remember { mutableStateOf<Boolean?>(null) }
    val scanType = remember { mutableStateOf("CHECK_IN") }
    // The count is read from the offline queue once and then kept current by the attendance scan
    // handler, which receives this state.
    val pendingCount = remember { mutableIntStateOf(api.queue.pendingCount()) }
    // MainShell and HomeScreen are keyed on this value, so changing it re-fetches the profile and
    // refreshes the home tab.
    val refreshKey = remember { mutableIntStateOf(0) }
    val updating = remember { mutableStateOf(false) }
    val updateProgress = remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<AppNotice?>(null) }
    var update by remember { mutableStateOf<ServerUpdateInfo?>(null) }

    // There is a single notice slot, so each call replaces whatever notice is currently shown.
    val showSuccess: (String, String) -> Unit = { t, m -> notice = AppNotice(kind = NoticeKind.SUCCESS, title = t, message = m) }
    val showWarn: (String, String) -> Unit = { t, m -> notice = AppNotice(kind = NoticeKind.WARNING, title = t, message = m) }
    val showError: (String, String) -> Unit = { t, m -> notice = AppNotice(kind = NoticeKind.ERROR, title = t, message = m) }
    // A screen's late error after the session ended must not cover the reason shown at login.
    val showMessage: (String) -> Unit = { if (loggedIn.value) notice = AppNotice(kind = NoticeKind.INFO, title = it) }

    // These launchers only request permissions. Their results are ignored here.
    val locationPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    // The Unit key installs the session-expiry handler once. On expiry it logs out, then ends the
    // session inside the composition's coroutine scope.
    LaunchedEffect(Unit) {
        api.onSessionExpired = { msg ->
            api.logout()
            scope.launch { endSession(showError, msg, loggedIn, scanning, enrollMode, enrolled) }
        }
    }

    // Setelah login: status wajah, pembaruan aplikasi, dan notifikasi server.
    LaunchedEffect(loggedIn.value) {
        // The effect re-runs on every change of loggedIn and does nothing on the change to logged
        // out.
        if (!loggedIn.value) return@LaunchedEffect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // A failed enrolment check leaves the value null, so a scan then proceeds without forced
        // enrolment.
        enrolled.value = runCatching { FaceRepository(api, ctx).isEnrolled() }.getOrNull()
        try {
            api.checkAppUpdate()?.let { info ->
                updater.clearIfUpgraded(info.versionCode)
                // The dialog appears only for a newer version that is either mandatory or not
                // skipped. For example, with version 12 installed and a non-mandatory version 13
                // already skipped, nothing is shown; if 13 were mandatory it would be shown
                // anyway.
                if (info.versionCode > updater.currentVersionCode() && (info.mandatory || !updater.isSkipped(info.versionCode))) {
                    update = info
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        try {
            val notifications = AppNotifications(ctx)
            for (n in api.getNotifications()) {
                if (notifications.isShown(n.id)) continue
                // The string id's hashCode serves as the integer notification id. A notification
                // is marked shown and read only if show returned true, so one that failed to show
                // is retried at the next login.
                if (notifications.show(n.id.hashCode(), n.title, n.body)) {
                    notifications.markShown(n.id)
                    api.markNotificationRead(n.id)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    Box(Modifier.fillMaxSize().background(KartiniColors.creamBg)) {
        when {
            // A successful login clears the current notice, such as the session-expiry reason,
            // before switching to the main shell.
            !loggedIn.value -> LoginScreen(api, biometricPrefs, showError) {
                notice = null
                loggedIn.value = true
            }
            scanning.value -> FaceScanView(
                api = api,
                onCancel = {
                    scanning.value = false
                    enrollMode.value = false
                },
                onResult = { face ->
                    scope.launch {
                        // The checks run in this order: a completed enrolment first, then a face
                        // mismatch, and only then the attendance recording.
                        when {
                            face.enrolled -> {
                                enrolled.value = true
                                finishEnrollment(showSuccess, scanning, enrollMode, refreshKey)
                            }
                            !face.match -> {
                                scanning.value = false
                                showError("Wajah Tidak Cocok", face.message ?: "Wajah tidak dikenali. Coba lagi.")
                            }
                            else -> runAttendanceScan(
                                locationValidator, face, api, showWarn, showError, showSuccess,
                                onRequestPermissions = {
                                    locationPermissions.launch(
                                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    )
                                },
                                scanType, pendingCount, scanning, refreshKey,
                            )
                        }
                    }
                },
                forceEnroll = enrollMode.value,
            )
            else -> MainShell(
                api, locationValidator, biometricPrefs, showMessage, showSuccess, showWarn, showError,
                scanType, enrollMode, enrolled, scanning, pendingCount, refreshKey,
                onLogout = {
                    api.logout()
                    loggedIn.value = false
                },
            )
        }

        notice?.let { n ->
            AppNoticeCard(n, onDismiss = { notice = null }, modifier = Modifier.align(Alignment.TopCenter))
        }

        // The dialog stays up as long as update is non-null. Only onSkip clears it here.
        update?.let { info ->
            UpdateDialog(
                versionName = info.versionName,
                mandatory = info.mandatory,
                notes = info.notes,
                downloading = updating.value,
                progressText = updateProgress.value,
                onUpdate = {
                    updating.value = true
                    scope.launch {
                        runUpdateFlow(
                            runManualDownload = {
                                updater.downloadApkManually(info) { downloaded, total ->
                                    updateProgress.value = if (total > 0) {
                                        "Mengunduh ${downloaded * 100 / total}%"
                                    } else {
                                        "Mengunduh ${downloaded / 1024} KB"
                                    }
                                }
                            },
                            finishInstall = {
                                updating.value = false
                                updateProgress.value = null
                                checkInstallPermission(updater, showWarn)
                            },
                            showError = showError,
                            updating = updating,
                            updateProgress = updateProgress,
                        )
                    }
                },
                onSkip = {
                    updater.markSkipped(info.versionCode)
                    update = null
                },
            )
        }
    }
}

@Composable
private fun LoginScreen(
    api: ApiClient,
    biometricPrefs: BiometricPrefs,
    showError: (String, String) -> Unit,
    onLoggedIn: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // Both the password button and the biometric button go through this function, so both share
    // the busy flag and the error handling.
    fun login(employeeCode: String, pin: String) {
        busy = true
        scope.launch {
            try {
                api.login(employeeCode, pin)
                // Login biometrik memakai kode + password yang terakhir berhasil.
                if (biometricPrefs.isEnabled) biometricPrefs.saveCredentials(employeeCode, pin)
                onLoggedIn()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError("Login Gagal", e.message ?: "Tidak dapat masuk.")
            } finally {
                // busy is cleared on success, on failure and on cancellation, which re-enables the
                // button.
                busy = false
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Spacer(Modifier.height(48.dp))
        BrandImage(
            src = BrandingPalette.logoSrc,
            fallbackRes = R.drawable.ic_logo_kartini,
            contentDescription = "Logo",
            modifier = Modifier.size(96.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(BrandingPalette.displayName, color = KartiniColors.brandGreenDeep, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(BrandingPalette.tagline, color = KartiniColors.onSurfaceMuted, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.trim() },
            label = { Text("Kode Karyawan") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = { login(code, password) },
            enabled = !busy && code.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = KartiniColors.brandGreen),
        ) { Text(if (busy) "Memproses…" else "Masuk", fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(12.dp))
        BiometricLoginButton(
            prefs = biometricPrefs,
            onLogin = { c, p -> login(c, p) },
            onError = { showError("Login Biometrik Gagal", it) },
        )
    }
}

@Composable
private fun MainShell(
    api: ApiClient,
    locationValidator: LocationValidator,
    biometricPrefs: BiometricPrefs,
    showMessage: (String) -> Unit,
    showSuccess: (String, String) -> Unit,
    showWarn: (String, String) -> Unit,
    showError: (String, String) -> Unit,
    scanType: MutableState<String>,
    enrollMode: MutableState<Boolean>,
    enrolled: MutableState<Boolean?>,
    scanning: MutableState<Boolean>,
    pendingCount: MutableIntState,
    refreshKey: MutableIntState,
    onLogout: () -> Unit,
) {
    // These states live only while MainShell is composed. Starting a scan replaces MainShell in
    // AppRoot, so afterwards the tab is back to ABSEN and me is back to the cached profile.
    var tab by remember { mutableStateOf(Tab.ABSEN) }
    var me by remember { mutableStateOf<MeResponse?>(api.cachedMe()) }
    LaunchedEffect(refreshKey.intValue) {
        // The profile is re-fetched on every refreshKey change. A failed fetch falls back to the
        // cached profile, which may also be null.
        me = runCatching { api.getMe() }.getOrNull() ?: api.cachedMe()
    }
    // The Operasional tab is shown only when the profile is loaded and hasAnyOpsRole is true.
    val tabs = Tab.entries.filter { it != Tab.OPERASIONAL || me?.hasAnyOpsRole == true }

    Scaffold(
        containerColor = KartiniColors.creamBg,
        bottomBar = {
            NavigationBar(containerColor = KartiniColors.white) {
                tabs.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(painterResource(t.icon), contentDescription = null, modifier = Modifier.size(22.dp)) },
                        label = { Text(t.label, fontSize = 10.sp, letterSpacing = 0.sp, softWrap = false, modifier = Modifier.wrapContentWidth(unbounded = true)) },
                    )
                }
            }
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            when (tab) {
                // Starting a scan records its type, forces enrolment only when the user is known
                // not to be enrolled, and then sets scanning, which swaps in the face scan view.
                Tab.ABSEN -> HomeScreen(
                    api = api,
                    refreshKey = refreshKey.intValue,
                    pendingCount = pendingCount,
                    showSuccess = showSuccess,
                    showWarn = showWarn,
                    onScan = { type ->
                        scanType.value = type
                        if (enrolled.value == false) enrollMode.value = true
                        scanning.value = true
                    },
                )
                Tab.RIWAYAT -> HistoryScreen(api, showMessage)
                Tab.IZIN -> LeaveScreen(api, showMessage)
                Tab.LEMBUR -> OvertimeScreen(api, showMessage)
                Tab.PROFIL -> ProfileScreen(
                    api = api,
                    biometricPrefs = biometricPrefs,
                    onNotify = { ok, title, message -> if (ok) showSuccess(title, message) else showError(title, message) },
                    onRecordFace = {
                        enrollMode.value = true
                        scanning.value = true
                    },
                    onLogout = onLogout,
                )
                // The ops screen needs the profile, so this tab renders nothing while me is null.
                Tab.OPERASIONAL -> me?.let { OpsScreen(api, locationValidator, it, showMessage) }
            }
        }
    }
}

/** Jam:menit perangkat untuk waktu [ms], mis. "07:45". */
internal fun hhmm(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

/** Alasan antre dari pesan IOException; null bila kosong. */
internal fun offlineReason(message: String?): String? = message?.takeIf { it.isNotBlank() }
