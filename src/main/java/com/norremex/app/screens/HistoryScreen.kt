/*
 * Shows the user's attendance history. HistoryScreen loads records with api.getHistory(60), groups
 * them into one DayRow per day key, and derives the summary totals from those rows. The totals
 * feed HistorySummary and MiniStat, while HistoryDayCard draws each DayRow. A day's accent colour,
 * StatusChip, TimeBox times and detail line are all chosen from which check-in and check-out
 * records that day holds. The items and busy state live only inside HistoryScreen. Timestamp
 * parsing goes through java.time, and a parse failure turns into a placeholder or zero instead of
 * an exception.
 */
package com.norremex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norremex.app.R
import com.norremex.app.api.ApiClient
import com.norremex.app.api.HistoryItem
import com.norremex.app.ui.components.BrandTopBar
import com.norremex.app.ui.theme.KartiniColors
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun HistoryScreen(api: ApiClient, showMessage: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts as an empty list, so every derived value below is computed even before the first load
    // finishes.
    var items by remember { mutableStateOf<List<HistoryItem>>(emptyList()) }
    // Starts true, so the progress bar shows at once and the empty card is not drawn before the
    // first load has answered.
    var busy by remember { mutableStateOf(true) }

    // Runs on the composition's scope, so leaving the screen cancels a load that is still in
    // flight. Each call starts its own coroutine, and each tap of the refresh button starts
    // another one.
    fun refresh() {
        scope.launch {
            busy = true
            // A failed load leaves the previous items in place. Only a successful call replaces
            // them.
            try { items = api.getHistory(60) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { showMessage(e.message ?: "Gagal memuat") }
            // Reached after a success or an ordinary failure. The CancellationException branch
            // rethrows first, so a cancelled load is not reported through showMessage.
            busy = false
        }
    }
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    // Kelompokkan per hari
    val byDay = remember(items) {
        // The day key is the first ten characters of serverTimestamp, the date as written in that
        // timestamp's own offset. shortTime, in contrast, converts times to the device zone. Keys
        // are sorted as strings in descending order, which puts the newest day first for ISO
        // yyyy-MM-dd keys. Within a day, firstOrNull takes the first record in API order whose
        // type contains the marker. remember(items) rebuilds the rows only when a new list is
        // assigned.
        items.groupBy { it.serverTimestamp.take(10) }
            .toSortedMap(compareByDescending { it })
            .map { (day, list) ->
                DayRow(
                    dateKey = day,
                    weekday = weekdayOf(day),
                    dateLabel = dateLongOf(day),
                    checkIn = list.firstOrNull { it.type.contains("CHECK_IN") },
                    checkOut = list.firstOrNull { it.type.contains("CHECK_OUT") }
                )
            }
    }

    // Formats the device's current date as yyyy-MM-dd so it can be compared with dateKey.
    val today = LocalDate.now().toString()
    val totalDays = byDay.size
    // A day counts as complete only when both records exist. Lateness is read from the check-in
    // status alone. Days without both timestamps add 0 minutes, because workMinutes returns 0 for
    // them.
    val completeDays = byDay.count { it.checkIn != null && it.checkOut != null }
    val lateDays = byDay.count { it.checkIn?.status == "TERLAMBAT" }
    val totalWorkMinutes = byDay.sumOf { workMinutes(it.checkIn?.serverTimestamp, it.checkOut?.serverTimestamp) }

    Column(
        Modifier
            .fillMaxSize()
            .background(KartiniColors.creamBg)
    ) {
        BrandTopBar(
            "Riwayat Absensi",
            "Rekap kehadiran harian Anda"
        ) {
            IconButton(onClick = { refresh() }) {
                Text("↻", color = KartiniColors.white)
            }
        }

        if (busy) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color = KartiniColors.brandGreen,
                trackColor = KartiniColors.brandGreenSoft
            )
        }

        // The empty card needs both conditions. During the first load the list branch renders
        // instead, showing a summary of zeros.
        if (!busy && byDay.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Center
            ) {
                EmptyCard(
                    title = "Belum ada data absensi",
                    subtitle = "Riwayat akan muncul setelah Anda melakukan check-in."
                )
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The summary, spacers and title are fixed items ahead of the day cards. The key
                // dateKey is unique per card because groupBy yields each key only once.
                item { HistorySummary(totalDays, completeDays, lateDays, totalWorkMinutes) }
                item { Spacer(Modifier.height(2.dp)) }
                item { SectionTitle("Detail per hari") }
                item { Spacer(Modifier.height(2.dp)) }
                items(byDay, key = { it.dateKey }) { day ->
                    HistoryDayCard(day = day, isToday = day.dateKey == today)
                }
            }
        }
    }
}

/**
 * Each of the four stats gets weight(1f), so they share the row width equally whatever their text
 * length.
 */
@Composable
private fun HistorySummary(days: Int, complete: Int, late: Int, totalMinutes: Int) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        MiniStat("Hari", "$days", KartiniColors.brandGreen, Modifier.weight(1f))
        MiniStat("Lengkap", "$complete", KartiniColors.olive, Modifier.weight(1f))
        MiniStat("Terlambat", "$late", KartiniColors.brandOrangeDeep, Modifier.weight(1f))
        MiniStat("Jam Kerja", hoursLabel(totalMinutes), KartiniColors.brandGreenDeep, Modifier.weight(1f))
    }
}

/**
 * maxLines = 1 keeps a long label or value from making one card taller than the others in the
 * summary row.
 */
@Composable
private fun MiniStat(label: String, value: String, accent: Color, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = KartiniColors.creamSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 11.dp)) {
            Text(label, fontSize = 10.sp, color = KartiniColors.onSurfaceMuted, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            Text(value, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = accent, maxLines = 1)
        }
    }
}

/**
 * Draws a 4dp rounded brand-green bar followed by the title text.
 */
@Composable
internal fun SectionTitle(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(width = 4.dp, height = 18.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(KartiniColors.brandGreen)
        )
        Spacer(Modifier.width(8.dp))
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = KartiniColors.onSurface)
    }
}

@Composable
internal fun HistoryDayCard(day: DayRow, isToday: Boolean) {
    // Lateness is checked first, so a late day stays orange even when it also has a check-out.
    // Green means both records are present. Every other case gets olive: check-in only, or no
    // check-in at all.
    val accent = when {
        day.checkIn?.status == "TERLAMBAT" -> KartiniColors.brandOrange
        day.checkIn != null && day.checkOut != null -> KartiniColors.brandGreen
        else -> KartiniColors.olive
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isToday) 4.dp else 2.dp)
    ) {
        // IntrinsicSize.Min sets the Row's height to its content, which gives the accent bar's
        // fillMaxHeight a bounded height to fill.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            // Accent bar di kiri
            Box(Modifier.width(5.dp).fillMaxHeight().background(accent))

            Column(Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                day.weekday,
                                fontSize = 14.5.sp,
                                fontWeight = FontWeight.Bold,
                                color = KartiniColors.onSurface
                            )
                            if (isToday) {
                                Spacer(Modifier.width(8.dp))
                                TagChip("Hari ini", KartiniColors.brandGreen, KartiniColors.brandGreenSoft)
                            }
                        }
                        Spacer(Modifier.height(2.dp))
                        Text(day.dateLabel, fontSize = 12.sp, color = KartiniColors.onSurfaceMuted)
                    }
                    StatusChip(day)
                }

                Spacer(Modifier.height(12.dp))

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    TimeBox(
                        label = "Masuk",
                        time = shortTime(day.checkIn?.serverTimestamp),
                        accent = KartiniColors.brandGreen,
                        modifier = Modifier.weight(1f)
                    )
                    TimeBox(
                        label = "Keluar",
                        time = shortTime(day.checkOut?.serverTimestamp),
                        accent = KartiniColors.brandOrangeDeep,
                        modifier = Modifier.weight(1f)
                    )
                }

                // When buildDetail returns an empty string, the whole icon-and-text row is left
                // out.
                val extras = buildDetail(day)
                if (extras.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            painterResource(R.drawable.ic_clock_line), null, modifier = Modifier.size(14.dp),
                            tint = KartiniColors.onSurfaceMuted
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(extras, fontSize = 11.5.sp, color = KartiniColors.onSurfaceMuted)
                    }
                }
            }
        }
    }
}

@Composable
private fun TimeBox(label: String, time: String, accent: Color, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(KartiniColors.creamBg)
            .padding(horizontal = 12.dp, vertical = 9.dp)
    ) {
        Column {
            Text(label, fontSize = 10.5.sp, color = KartiniColors.onSurfaceMuted)
            Spacer(Modifier.height(2.dp))
            Text(time, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = accent)
        }
    }
}

@Composable
private fun StatusChip(day: DayRow) {
    // The branches are checked in order. A late check-in with no check-out shows "Terlambat". Both
    // records show "Hadir". A check-in alone shows "Belum Check-out". A day with no check-in, for
    // example one holding only a check-out, shows "Absen".
    val (label, fg, bg) = when {
        day.checkIn?.status == "TERLAMBAT" ->
            Triple("Terlambat", KartiniColors.statusWarnFg, KartiniColors.statusWarnBg)
        day.checkIn != null && day.checkOut != null ->
            Triple("Hadir", KartiniColors.statusOkFg, KartiniColors.statusOkBg)
        day.checkIn != null ->
            Triple("Belum Check-out", KartiniColors.statusInfoFg, KartiniColors.statusInfoBg)
        else ->
            Triple("Absen", KartiniColors.statusBadFg, KartiniColors.statusBadBg)
    }
    TagChip(label, fg, bg)
}

@Composable
private fun TagChip(text: String, fg: Color, bg: Color) {
    // RoundedCornerShape(50) is a 50 percent corner radius, which gives the chip its pill shape at
    // any text width.
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = fg, maxLines = 1)
    }
}

@Composable
private fun EmptyCard(title: String, subtitle: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = KartiniColors.creamSurface)
    ) {
        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(KartiniColors.brandGreenSoft),
                contentAlignment = Alignment.Center
            ) {
                Icon(painterResource(R.drawable.ic_tab_riwayat), null, modifier = Modifier.size(26.dp),
                    tint = KartiniColors.brandGreen)
            }
            Spacer(Modifier.height(12.dp))
            Text(title, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                color = KartiniColors.onSurface, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            Text(subtitle, fontSize = 12.sp, color = KartiniColors.onSurfaceMuted,
                textAlign = TextAlign.Center)
        }
    }
}

/**
 * Collects up to three parts in a fixed order: duration, face score and distance. They are joined
 * with a spaced bullet. An empty list joins to "", which hides the detail row.
 */
private fun buildDetail(day: DayRow): String {
    val parts = mutableListOf<String>()
    val inT = day.checkIn?.serverTimestamp
    val outT = day.checkOut?.serverTimestamp
    val durasi = workDurationLabel(inT, outT)
    if (durasi.isNotBlank()) parts += "Durasi $durasi"

    // The let block ends with an if and no else, so it returns Unit whenever the check-out score
    // is non-null. The check-in score is used only when the check-out record or its faceScore is
    // null. A check-out score of 0 adds nothing and still skips the check-in score.
    day.checkOut?.faceScore?.let { if (it > 0) parts += "Wajah $it%" }
        ?: day.checkIn?.faceScore?.let { if (it > 0) parts += "Wajah $it%" }

    (day.checkOut ?: day.checkIn)?.distanceMeters?.let {
        // Takes the distance from the check-out record when one exists, otherwise from the
        // check-in record, and converts it with toInt.
        parts += "Jarak ${it.toInt()} m"
    }
    return parts.joinToString("  •  ")
}

/**
 * Splits the minutes into hours and remainder. For example, 125 gives "2j 5m" and 45 gives "45m".
 * Zero minutes, which also covers a missing, unparsable or reversed pair, gives "" so no duration
 * part is added.
 */
private fun workDurationLabel(inIso: String?, outIso: String?): String {
    val minutes = workMinutes(inIso, outIso)
    if (minutes <= 0) return ""
    val h = minutes / 60
    val m = minutes % 60
    return buildString {
        if (h > 0) append("${h}j ")
        append("${m}m")
    }
}

/**
 * Returns 0 if either timestamp is null or blank, if either fails to parse, or if check-out comes
 * before check-in (clamped by coerceAtLeast). toMinutes truncates, so 89 seconds counts as 1
 * minute.
 */
private fun workMinutes(inIso: String?, outIso: String?): Int {
    if (inIso.isNullOrBlank() || outIso.isNullOrBlank()) return 0
    return runCatching {
        val i = OffsetDateTime.parse(inIso)
        val o = OffsetDateTime.parse(outIso)
        Duration.between(i, o).toMinutes().coerceAtLeast(0L).toInt()
    }.getOrDefault(0)
}

/**
 * Shows whole hours once the total reaches 60 minutes and drops the remainder. For example, 125
 * gives "2j", 45 gives "45m", and 0 gives "0j".
 */
private fun hoursLabel(minutes: Int): String {
    if (minutes <= 0) return "0j"
    val h = minutes / 60
    val m = minutes % 60
    return if (h > 0) "${h}j" else "${m}m"
}

/**
 * Converts the instant to the device's default zone before formatting. A 01:30 timestamp with
 * offset +00:00 shows as 08:30 on a device at UTC+7. A null, blank or unparsable value shows
 * "--:--".
 */
internal fun shortTime(iso: String?): String {
    if (iso.isNullOrBlank()) return "--:--"
    return runCatching {
        OffsetDateTime.parse(iso)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrDefault("--:--")
}

/**
 * Gives the full Indonesian weekday name with its first letter capitalised. If the key is not a
 * valid ISO date, the raw key itself is shown.
 */
private fun weekdayOf(isoDate: String): String = runCatching {
    LocalDate.parse(isoDate).dayOfWeek.getDisplayName(TextStyle.FULL, Locale("id", "ID"))
        .replaceFirstChar { it.uppercase() }
}.getOrDefault(isoDate)

/**
 * Builds "day month year" with the full Indonesian month name and no zero padding on the day. Like
 * weekdayOf, it falls back to the raw key when parsing fails.
 */
private fun dateLongOf(isoDate: String): String = runCatching {
    val d = LocalDate.parse(isoDate)
    val month = d.month.getDisplayName(TextStyle.FULL, Locale("id", "ID"))
    "${d.dayOfMonth} $month ${d.year}"
}.getOrDefault(isoDate)
