/*
 * Runs the warehouse stock count: each product gets a draft holding in, out and reject quantities,
 * and the chosen lines are sent through ApiClient as one opname. OpnameScreen holds the drafts,
 * today's log, the session list and the selected session, and switches among three views through
 * the screen string. load fills the drafts and the log, and also the sessions for head users. It
 * runs on entry, after a successful submit and after a review. Head users can open a session in
 * OpnameDetail, which fetches its items into a list holder owned by OpnameScreen and offers
 * approve and reject. DraftCard, QtyField, SessionBody and OpnameLogSection draw the parts.
 */
package com.norremex.app.screens.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norremex.app.api.ApiClient
import com.norremex.app.api.MeResponse
import com.norremex.app.api.OpnameDraftInput
import com.norremex.app.api.OpnameItem
import com.norremex.app.api.OpnameLog
import com.norremex.app.api.OpnameSession
import com.norremex.app.ui.components.OpsBadge
import com.norremex.app.ui.components.OpsCard
import com.norremex.app.ui.components.OpsEmpty
import com.norremex.app.ui.components.OpsGhostButton
import com.norremex.app.ui.components.OpsKeyValue
import com.norremex.app.ui.components.OpsPrimaryButton
import com.norremex.app.ui.components.OpsSectionTitle
import com.norremex.app.ui.components.OpsTextField
import com.norremex.app.ui.components.OpsTopBar
import com.norremex.app.ui.theme.KartiniColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun OpnameScreen(api: ApiClient, me: MeResponse, showMessage: (String) -> Unit, onBack: () -> Unit) {
    // Only KEPALA_GUDANG sees the sessions, reviews them and may mark a count as full.
    val head = me.hasRole("KEPALA_GUDANG")
    // "count" is the stock count, "sessions" the list to review, "detail" one session.
    var screen by remember { mutableStateOf("count") }
    // Each edit replaces one element in a fresh list, so Compose sees a new value and recomposes.
    var drafts by remember { mutableStateOf<List<OpnameDraft>>(emptyList()) }
    var sessions by remember { mutableStateOf<List<OpnameSession>>(emptyList()) }
    // Stays null until the first load succeeds; while it is null the log section is not drawn.
    var log by remember { mutableStateOf<OpnameLog?>(null) }
    var selected by remember { mutableStateOf<OpnameSession?>(null) }
    // A MutableState handed to OpnameDetail, so the detail helpers write into state that this
    // screen owns.
    val detail = remember { mutableStateOf<List<OpnameItem>>(emptyList()) }
    // Only head users can see this switch. When on, submit sends every product instead of only the
    // edited ones.
    var full by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Reloading starts every draft again from zero with the server's current stock.
    fun load() {
        scope.launch {
            try {
                drafts = api.listProducts().map { OpnameDraft(it.id, it.name, it.sku, it.unit, it.stock, 0, 0, 0, "") }
                // Non-head users get only their own log, and head users get everyone's. Sessions
                // are fetched only for head users; otherwise they keep their previous value.
                log = api.getOpnameLog(mine = !head)
                if (head) sessions = api.listOpnames(mine = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Gagal memuat data opname")
            }
        }
    }
    LaunchedEffect(Unit) { load() }

    // A full opname sends every product; otherwise only the products with a quantity entered.
    fun submit() {
        // For example, with three drafts where only one has qtyOut 2, one line is sent when full
        // is off and all three when it is on.
        val lines = drafts.filter { full || it.qtyIn != 0 || it.qtyOut != 0 || it.qtyReject != 0 }
        // The check runs before saving is set, so an empty submit never leaves the button
        // disabled.
        if (lines.isEmpty()) { showMessage("Isi minimal satu barang"); return }
        saving = true
        scope.launch {
            try {
                // Each line carries the product id, name, the three quantities and the note; stock
                // and the computed physical count are not sent. kindFull also requires head.
                api.submitOpname(null, null, lines.map { OpnameDraftInput(it.productId, it.name, it.qtyIn, it.qtyOut, it.qtyReject, note = it.note) }, kindFull = head && full)
                showMessage("Opname terkirim")
                // After a successful send, the reload resets every draft to zero quantities with
                // fresh stock.
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Gagal mengirim opname")
            }
            // Cleared after success and after a handled error alike.
            saving = false
        }
    }

    Box(Modifier.fillMaxSize().background(KartiniColors.creamBg), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            OpsTopBar(
                title = when (screen) { "sessions" -> "Crosscek Opname"; "detail" -> "Detail Opname"; else -> "Stock Opname" },
                subtitle = me.fullName,
                onBack = { when (screen) { "detail" -> screen = "sessions"; "sessions" -> screen = "count"; else -> onBack() } }
            )
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp)) {
                val session = selected
                when {
                    // If screen is "detail" but no session is selected, the when falls through to
                    // the count view. onChanged returns to the session list and reloads, so status
                    // changes appear.
                    screen == "detail" && session != null -> OpnameDetail(api, session, detail, showMessage) { screen = "sessions"; load() }
                    screen == "sessions" -> {
                        OpsSectionTitle("Sesi Opname (${sessions.size})")
                        Spacer(Modifier.height(12.dp))
                        if (sessions.isEmpty()) OpsEmpty("Belum ada opname.")
                        sessions.forEach { s ->
                            OpsCard {
                                SessionBody(s)
                                Spacer(Modifier.height(8.dp))
                                // Selecting the session before switching screens ensures the
                                // detail branch finds it on the next composition.
                                OpsGhostButton("Buka", { selected = s; screen = "detail" }, Modifier.fillMaxWidth())
                            }
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                    else -> {
                        ComposableSingletonsOpnameScreen.howToFillHint()
                        Spacer(Modifier.height(12.dp))
                        if (head) {
                            // Shown only to head users; the number in the label comes from the
                            // last load.
                            OpsGhostButton("Crosscek Opname (${sessions.size})", { screen = "sessions" }, Modifier.fillMaxWidth())
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text("Opname full (semua barang)", Modifier.weight(1f), color = KartiniColors.onSurface, fontSize = 13.sp)
                                Switch(checked = full, onCheckedChange = { full = it })
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        OpsSectionTitle("Hitung Stok (${drafts.size})")
                        Spacer(Modifier.height(12.dp))
                        if (drafts.isEmpty()) OpsEmpty("Belum ada barang.")
                        drafts.forEachIndexed { index, d ->
                            DraftCard(d) { changed -> drafts = drafts.toMutableList().also { it[index] = changed } }
                            Spacer(Modifier.height(10.dp))
                        }
                        // Disabled while a submit is running, so a double tap sends one opname.
                        OpsPrimaryButton(if (saving) "Mengirim…" else "Kirim Opname", { submit() }, enabled = !saving)
                        Spacer(Modifier.height(18.dp))
                        log?.let { OpnameLogSection(it) }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

@Composable
private fun DraftCard(d: OpnameDraft, onChange: (OpnameDraft) -> Unit) {
    OpsCard {
        Text(d.name, color = KartiniColors.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Builds text such as "Stok sistem 10 pcs • A1". A null unit leaves a trailing space that
        // trim removes, and a null sku adds nothing.
        Text("Stok sistem ${d.stock} ${d.unit ?: ""}".trim() + (d.sku?.let { " • $it" } ?: ""), color = KartiniColors.onSurfaceMuted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QtyField("Masuk", d.qtyIn, Modifier.weight(1f)) { onChange(d.copy(qtyIn = it)) }
            QtyField("Keluar", d.qtyOut, Modifier.weight(1f)) { onChange(d.copy(qtyOut = it)) }
            QtyField("Rusak", d.qtyReject, Modifier.weight(1f)) { onChange(d.copy(qtyReject = it)) }
        }
        Spacer(Modifier.height(6.dp))
        // Physical stock is system stock plus in, minus out, minus reject; for example, 10 + 3 − 2
        // − 1 = 10. It is only displayed here.
        OpsKeyValue("Stok fisik", "${d.stock + d.qtyIn - d.qtyOut - d.qtyReject}")
    }
}

// Zero shows as an empty field; only digits are kept.
@Composable
private fun QtyField(label: String, value: Int, modifier: Modifier, onChange: (Int) -> Unit) {
    // Non-digits are dropped and at most six digits are kept, so values range from 0 to 999999.
    // For example, 12a3 gives 123, and clearing the field gives 0. Minus signs are dropped too, so
    // quantities are never negative.
    OpsTextField(if (value == 0) "" else "$value", { v -> onChange(v.filter { it.isDigit() }.take(6).toIntOrNull() ?: 0) }, modifier = modifier, label = label, keyboardType = KeyboardType.Number)
}

@Composable
private fun SessionBody(s: OpnameSession) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(s.employeeName ?: "-", Modifier.weight(1f), color = KartiniColors.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        OpsBadge(s.status)
    }
    Spacer(Modifier.height(6.dp))
    OpsKeyValue("Jenis", s.kind)
    OpsKeyValue("Tanggal", s.createdAt ?: "-")
    OpsKeyValue("Jumlah item", "${s.totalItems}")
    OpsKeyValue("Selisih", "${s.totalDiff}")
    // The reviewer line appears only when reviewedBy has text.
    if (!s.reviewedBy.isNullOrBlank()) OpsKeyValue("Dicek oleh", s.reviewedBy)
}

// A session already approved or rejected shows no review buttons.
@Composable
private fun OpnameDetail(
    api: ApiClient,
    session: OpnameSession,
    detail: MutableState<List<OpnameItem>>,
    showMessage: (String) -> Unit,
    onChanged: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed on session.id, so opening a different session fetches its items; recompositions for
    // the same session do not.
    LaunchedEffect(session.id) { reloadOpnameDetail(api, session, showMessage, detail) }
    OpsCard { SessionBody(session) }
    Spacer(Modifier.height(14.dp))
    OpsSectionTitle("Barang (${detail.value.size})")
    Spacer(Modifier.height(10.dp))
    // Each line shows the stored counted stock and diff as received, not recomputed here.
    detail.value.forEach { item ->
        OpsCard {
            Text(item.productName, color = KartiniColors.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            OpsKeyValue("Stok sistem", "${item.systemStock}")
            OpsKeyValue("Masuk/Keluar/Rusak", "${item.qtyIn} / ${item.qtyOut} / ${item.qtyReject}")
            OpsKeyValue("Stok fisik", "${item.countedStock}")
            OpsKeyValue("Selisih", "${item.diff}")
        }
        Spacer(Modifier.height(10.dp))
    }
    if (session.status != "APPROVED" && session.status != "REJECTED") {
        Spacer(Modifier.height(6.dp))
        // Both actions run on this composable's scope and get onChanged, which in OpnameScreen
        // returns to the list and reloads.
        OpsPrimaryButton("Setujui", { scope.launch { approveOpname(api, session, showMessage, onChanged) } })
        Spacer(Modifier.height(10.dp))
        OpsGhostButton("Tolak", { scope.launch { rejectOpname(api, session, showMessage, onChanged) } }, Modifier.fillMaxWidth())
    }
}

@Composable
private fun OpnameLogSection(log: OpnameLog) {
    OpsSectionTitle("Log Hari Ini")
    Spacer(Modifier.height(8.dp))
    // Totals come straight from the log, not summed from its items.
    OpsKeyValue("Total", "Masuk ${log.totalIn} • Keluar ${log.totalOut} • Rusak ${log.totalReject}")
    Spacer(Modifier.height(8.dp))
    if (log.items.isEmpty()) OpsEmpty("Belum ada opname hari ini.")
    log.items.forEach { r ->
        OpsCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(r.productName, Modifier.weight(1f), color = KartiniColors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                OpsBadge(r.status)
            }
            // Each row shows in, out and reject with the employee name, or a dash when the name is
            // missing.
            Text("+${r.qtyIn} / −${r.qtyOut} / rusak ${r.qtyReject} • ${r.employeeName ?: "-"}", color = KartiniColors.onSurfaceMuted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * A plain setter for the detail list; writing state.value makes every reader, such as
 * OpnameDetail, recompose.
 */
internal fun setOpnameRowDetail(state: MutableState<List<OpnameItem>>, value: List<OpnameItem>) { state.value = value }
