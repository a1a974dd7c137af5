package com.norremex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norremex.app.api.ApiClient
import com.norremex.app.ui.components.BrandTopBar
import com.norremex.app.ui.theme.KartiniColors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

/** Tab Absen: identitas, kantor, shift, absensi hari ini, dan antrean offline. */
@Composable
fun HomeScreen(
    api: ApiClient,
    refreshKey: Int,
    pendingCount: MutableIntState,
    showSuccess: (String, String) -> Unit,
    showWarn: (String, String) -> Unit,
    onScan: (scanType: String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<ApiClient.AbsenData?>(null) }

    suspend fun sync() {
        if (api.queue.pendingCount() == 0) return
        val outcome = api.queue.syncNow()
        pendingCount.intValue = outcome.remaining
        if (outcome.sent > 0) {
            showSuccess("Absensi Offline Terkirim", "${outcome.sent} absensi dari antrian berhasil dikirim.")
            data = api.loadAbsenDataResilient()
        } else if (!outcome.offline && outcome.lastMessage != null) {
            showWarn("Antrian Absensi", outcome.lastMessage)
        }
    }

    LaunchedEffect(refreshKey) {
        data = api.loadAbsenDataResilient()
        pendingCount.intValue = api.queue.pendingCount()
        sync()
    }

    val d = data
    val cfg = d?.config ?: api.effectiveOfficeConfig()
    val today = d?.today
    // Today's scans still waiting in the offline queue count as done, at their scan time.
    val waiting = remember(pendingCount.intValue, d) {
        api.queue.pending().filter { Instant.ofEpochMilli(it.clientTimestamp).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now() }
            .distinctBy { it.type }.associate { it.type to it.clientTimestamp }
    }
    Column(Modifier.fillMaxSize().background(KartiniColors.creamBg)) {
        BrandTopBar("Absensi", d?.me?.fullName ?: api.employeeName())
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            d?.message?.let { HomeCard { Text(it, color = KartiniColors.statusWarnFg, fontSize = 13.sp) } }
            if (pendingCount.intValue > 0) {
                HomeCard(Modifier.clickable { scope.launch { sync() } }) {
                    Text("${pendingCount.intValue} absensi menunggu dikirim", fontWeight = FontWeight.Bold, color = KartiniColors.statusWarnFg)
                    Text("Ketuk untuk kirim sekarang", fontSize = 12.sp, color = KartiniColors.onSurfaceMuted)
                }
            }
            d?.me?.let { me ->
                HomeCard {
                    Text(me.fullName, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    Text(listOfNotNull(me.employeeCode, me.position).joinToString(" • "), color = KartiniColors.onSurfaceMuted, fontSize = 13.sp)
                }
            }
            HomeCard {
                Text(cfg.officeName ?: "Kantor", fontWeight = FontWeight.Bold)
                cfg.address?.let { Text(it, fontSize = 13.sp, color = KartiniColors.onSurfaceMuted) }
                Text("Radius absen ${cfg.effectiveRadiusMeters.toInt()} m", fontSize = 13.sp)
                if (d != null && api.officeConfigIsFallback()) {
                    Text("Memakai pengaturan kantor bawaan", fontSize = 12.sp, color = KartiniColors.statusWarnFg)
                }
            }
            val shiftName = today?.shiftName ?: d?.me?.shiftName ?: cfg.shiftName
            val shiftStart = today?.shiftStart ?: d?.me?.shiftStart ?: cfg.shiftStart
            val shiftEnd = today?.shiftEnd ?: d?.me?.shiftEnd ?: cfg.shiftEnd
            HomeCard {
                Text(shiftName ?: "Shift", fontWeight = FontWeight.Bold)
                Text("${shiftStart ?: "--:--"} – ${shiftEnd ?: "--:--"}", fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Text("Masuk: ${shownTime(today?.checkInAt, waiting["CHECK_IN"])}")
                Text("Keluar: ${shownTime(today?.checkOutAt, waiting["CHECK_OUT"])}")
                today?.status?.let { status ->
                    val late = if (status == "TERLAMBAT" && today.lateMinutes > 0) " (${today.lateMinutes} menit)" else ""
                    Text("Status: $status$late", color = if (status == "TERLAMBAT") KartiniColors.statusWarnFg else KartiniColors.statusOkFg)
                }
            }
            Spacer(Modifier.height(8.dp))
            when {
                today?.isOffToday == true || d?.me?.isOffToday == true -> Text("Hari ini libur", color = KartiniColors.onSurfaceMuted)
                today?.checkInAt == null && "CHECK_IN" !in waiting -> ScanButton("Absen Masuk", enabled = d != null) { onScan("CHECK_IN") }
                today?.checkOutAt == null && "CHECK_OUT" !in waiting -> ScanButton("Absen Keluar", enabled = true) { onScan("CHECK_OUT") }
                else -> Text("Absensi hari ini lengkap", color = KartiniColors.statusOkFg, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** The server's time, else the scan time of one still in the queue, marked as waiting to be sent. */
private fun shownTime(iso: String?, queuedAt: Long?): String =
    if (iso == null && queuedAt != null) {
        shortTime(Instant.ofEpochMilli(queuedAt).toString()) + " (menunggu dikirim)"
    } else {
        shortTime(iso)
    }

@Composable
private fun HomeCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = KartiniColors.white),
    ) { Column(Modifier.padding(16.dp)) { content() } }
}

@Composable
private fun ScanButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Row {
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = KartiniColors.brandGreen),
        ) { Text(label, fontWeight = FontWeight.Bold, fontSize = 16.sp) }
    }
}
