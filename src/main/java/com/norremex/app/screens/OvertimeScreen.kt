/*
 * Shows the user's overtime requests as a scrolling list of cards, with a dialog for filing a new
 * request. OvertimeScreen keeps the loaded list, a busy flag and the dialog flag as remembered
 * state holders. It passes those same holders to refreshOvertime, which fills the list from
 * ApiClient on first composition and whenever the top-bar refresh button is pressed. The floating
 * button resets the form and opens the dialog. The dialog's send button runs submitOvertime on the
 * screen's coroutine scope, handing it the form values together with the dialog, busy and list
 * holders. OvertimeCard draws one request with its date, times, duration, optional reason and
 * status chip.
 */
package com.norremex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norremex.app.R
import com.norremex.app.api.ApiClient
import com.norremex.app.api.OvertimeItem
import com.norremex.app.ui.components.BrandTopBar
import com.norremex.app.ui.theme.KartiniColors
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun OvertimeScreen(api: ApiClient, showMessage: (String) -> Unit) {
    // Coroutines launched on this scope are cancelled when OvertimeScreen leaves composition, so
    // any pending load or submission ends with the screen.
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var because refreshOvertime writes to
    // the holder itself from outside this function; a plain value passed in would never update the
    // screen.
    val items = remember { mutableStateOf<List<OvertimeItem>>(emptyList()) }
    // Starts true so the empty card does not flash before the first load finishes.
    val busy = remember { mutableStateOf(true) }
    // Decides whether the new-request dialog is composed at all. The holder is also handed to
    // submitOvertime through its parameters.
    val showDialog = remember { mutableStateOf(false) }
    // Keyed on Unit, so the first load runs once per entry into composition and not on every
    // recomposition. refreshOvertime launches on scope itself, so this effect returns at once.
    LaunchedEffect(Unit) { refreshOvertime(scope, api, showMessage, busy, items) }

    // The form fields live at screen level, so typed values survive recomposition while the dialog
    // is open. Only the floating button resets them.
    var date by remember { mutableStateOf("") }
    var start by remember { mutableStateOf("") }
    var end by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // True while a submission is in flight. It disables both dialog buttons and blocks dismissing
    // by tapping outside, so the dialog cannot close under a running request.
    var sending by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(KartiniColors.creamBg)) {
        Column(Modifier.fillMaxSize()) {
            BrandTopBar("Lembur", "Pengajuan jam lembur Anda") {
                // Manual refresh. Pressing it during a load starts a second coroutine, and
                // whichever load finishes last writes the list.
                IconButton(onClick = { refreshOvertime(scope, api, showMessage, busy, items) }) {
                    Text("↻", color = KartiniColors.white)
                }
            }
            if (busy.value) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(2.dp),
                    color = KartiniColors.brandGreen,
                    trackColor = KartiniColors.brandGreenSoft
                )
            }
            val list = items.value
            // The empty-state card appears only once loading has ended with no items. While busy
            // is true the lazy list is shown instead, holding the previous items or none.
            if (!busy.value && list.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = KartiniColors.creamSurface),
                        content = ComposableSingletonsOvertimeScreen.emptyState
                    )
                }
            } else {
                // A bottom padding of 88dp keeps the last card clear of the floating button, which
                // takes its default 56dp plus an 18dp margin.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The title and its two spacers are separate items, so they scroll away
                    // together with the cards.
                    item(content = ComposableSingletonsOvertimeScreen.spacerAboveTitle)
                    item(content = ComposableSingletonsOvertimeScreen.historyTitle)
                    item(content = ComposableSingletonsOvertimeScreen.spacerBelowTitle)
                    val content = OvertimeItemContent(list)
                    // Keys come from each item's id, so ids must be unique within the list or the
                    // lazy list throws. Stable keys also tie item state to the request rather than
                    // to its position. Every item gets a null content type, so all cards share one
                    // reuse pool.
                    items(
                        count = list.size,
                        key = OvertimeItemsKeyLambda({ it.id }, list),
                        contentType = OvertimeItemsContentTypeLambda(OvertimeItemsNullLambda, list)
                    ) { content(this, it) }
                }
            }
        }
        // Opening the dialog fills today's date from the device clock in ISO year-month-day form.
        // It also clears the start, end and reason left over from the previous request.
        FloatingActionButton(
            onClick = {
                date = LocalDate.now().toString(); start = ""; end = ""; reason = ""
                showDialog.value = true
            },
            modifier = Modifier.align(Alignment.BottomEnd).padding(18.dp),
            containerColor = KartiniColors.brandGreen,
            contentColor = KartiniColors.white,
            content = ComposableSingletonsOvertimeScreen.addIcon
        )
    }

    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!sending) showDialog.value = false },
            title = ComposableSingletonsOvertimeScreen.dialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Date, start and end are trimmed on every keystroke, so a typed leading or
                    // trailing space is dropped at once. The reason field keeps exactly what was
                    // typed.
                    OutlinedTextField(
                        value = date, onValueChange = { date = it.trim() }, singleLine = true,
                        label = ComposableSingletonsOvertimeScreen.dateLabel, modifier = Modifier.fillMaxWidth()
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The 17:00 and 19:00 placeholders only hint at the hour:minute form;
                        // nothing on this screen checks the entry.
                        OutlinedTextField(
                            value = start, onValueChange = { start = it.trim() }, singleLine = true,
                            label = ComposableSingletonsOvertimeScreen.startLabel, placeholder = { Text("17:00") },
                            modifier = Modifier.weight(1f)
                        )
                        OutlinedTextField(
                            value = end, onValueChange = { end = it.trim() }, singleLine = true,
                            label = ComposableSingletonsOvertimeScreen.endLabel, placeholder = { Text("19:00") },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    OutlinedTextField(
                        value = reason, onValueChange = { reason = it },
                        label = ComposableSingletonsOvertimeScreen.reasonLabel, modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !sending,
                    onClick = {
                        sending = true
                        scope.launch {
                            // This runs inside the launched coroutine, so sending is cleared only
                            // after submitOvertime returns. Until then both dialog buttons stay
                            // disabled.
                            submitOvertime(api, date, start, end, reason, showMessage, showDialog, scope, busy, items)
                            sending = false
                        }
                    },
                    content = ComposableSingletonsOvertimeScreen.sendLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false }, enabled = !sending, content = ComposableSingletonsOvertimeScreen.cancelLabel)
            },
            containerColor = KartiniColors.creamSurface
        )
    }
}

/**
 * Launches the load on the given scope and returns at once. busy is set before the request and
 * cleared after it, whether the request succeeds or fails. On failure the old list stays in place,
 * and showMessage gets the exception's message or a fallback text when the exception has none.
 */
internal fun refreshOvertime(
    scope: CoroutineScope,
    api: ApiClient,
    showMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    items: MutableState<List<OvertimeItem>>
) {
    scope.launch {
        busy.value = true
        // CancellationException is rethrown so a cancelled scope stops this coroutine. In that
        // case the line that clears busy is never reached.
        try { items.value = api.listOvertimes() }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { showMessage(e.message ?: "Gagal memuat") }
        busy.value = false
    }
}

/**
 * A thin wrapper that gives this screen its own name for the shared SectionTitle.
 */
@Composable
internal fun OvertimeSectionTitle(text: String) = SectionTitle(text)

@Composable
internal fun OvertimeCard(item: OvertimeItem) {
    // The left column takes all spare width through weight, which keeps the status chip pinned at
    // the top right edge.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(shortDate(item.date), fontSize = 14.5.sp, fontWeight = FontWeight.Bold, color = KartiniColors.onSurface)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(R.drawable.ic_clock_line), null, Modifier.size(14.dp), tint = KartiniColors.onSurfaceMuted)
                    Spacer(Modifier.width(6.dp))
                    // take(5) cuts a time to hours and minutes; for example, 17:00:00 becomes
                    // 17:00. Strings shorter than five characters are shown whole.
                    Text(
                        "${item.startTime.take(5)} – ${item.endTime.take(5)}  •  ${item.durationMinutes} menit",
                        fontSize = 12.sp, color = KartiniColors.onSurfaceMuted
                    )
                }
                // The reason line and its spacer are drawn only for a non-null, non-blank reason,
                // so a missing reason leaves no gap in the card.
                item.reason?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, fontSize = 12.5.sp, color = KartiniColors.onSurface)
                }
            }
            Spacer(Modifier.width(8.dp))
            RequestStatusChip(item.status)
        }
    }
}
