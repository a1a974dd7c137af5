/*
 * Turns a status string into a coloured badge. The status is upper-cased and matched to an
 * OpsTone, the tone picks a background and foreground pair from KartiniColors, and OpsBadge paints
 * the text in that pair.
 */
package com.norremex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norremex.app.ui.theme.KartiniColors

/**
 * Background and foreground colours of one [OpsTone], as an [OpsBadge] draws them.
 */
private data class ToneColors(val bg: Color, val fg: Color)

/**
 * The when covers every OpsTone, so a new tone without a colour pair will not compile.
 */
private fun toneColors(tone: OpsTone): ToneColors = when (tone) {
    OpsTone.OK -> ToneColors(KartiniColors.statusOkBg, KartiniColors.statusOkFg)
    OpsTone.WARN -> ToneColors(KartiniColors.statusWarnBg, KartiniColors.statusWarnFg)
    OpsTone.BAD -> ToneColors(KartiniColors.statusBadBg, KartiniColors.statusBadFg)
    OpsTone.INFO -> ToneColors(KartiniColors.statusInfoBg, KartiniColors.statusInfoFg)
    /**
     * NEUTRAL uses general theme colours, not a status pair.
     */
    OpsTone.NEUTRAL -> ToneColors(KartiniColors.creamDeep, KartiniColors.onSurfaceMuted)
}

/** Nada warna untuk status perjalanan, surat jalan, opname dan barang. */
private fun toneOf(status: String): OpsTone = when (status.uppercase()) {
    "COMPLETED", "DELIVERED", "APPROVED", "PAID", "AKTIF" -> OpsTone.OK
    "SUBMITTED", "PENDING", "OPEN" -> OpsTone.WARN
    "CANCELLED", "REJECTED", "NONAKTIF" -> OpsTone.BAD
    "ASSIGNED", "ARRIVED", "ISSUED" -> OpsTone.INFO
    else -> OpsTone.NEUTRAL
}

/** Lencana status berwarna sesuai nadanya. */
@Composable
fun OpsBadge(status: String) {
    // For example, "paid" becomes PAID, which gives OK and the statusOk colours. An unknown or
    // empty status gives NEUTRAL.
    val c = toneColors(toneOf(status))
    // The text is shown as passed in, because only the lookup ignores case. Background comes
    // before padding, so the colour fills the padded pill.
    Text(
        status,
        color = c.fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(c.bg, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 3.dp),
    )
}
