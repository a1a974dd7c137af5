/*
 * Compose building blocks for the operations screens, plus a rupiah formatter for amounts shown in
 * them. OpsHeroHeader and OpsTopBar paint the same deep-to-light green gradient behind the status
 * bar. OpsFacilityCard is built on OpsCard and shares the private LabelChip pill with the hero
 * header, tinting it with its accent colour. The buttons, key-value row and text field keep the
 * same corner radius and green accents. All colours come from KartiniColors, so a theme change
 * there restyles every piece.
 */
package com.norremex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norremex.app.ui.theme.KartiniColors
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import kotlin.math.abs
import kotlin.math.roundToLong

/** Rupiah tanpa desimal, titik sebagai pemisah ribuan: 12500.0 → "Rp 12.500", -2500.0 → "-Rp 2.500". */
fun formatRp(value: Double): String {
    // Only the grouping separator is set; the other symbols come from the default locale, and the
    // pattern has no decimal part for them to affect.
    val symbols = DecimalFormatSymbols().apply { groupingSeparator = '.' }
    // Rounds the magnitude before formatting, so halves go away from zero on both sides: 1234567.5
    // becomes 1234568, shown as "1.234.568", and -2.5 becomes 3. roundToLong throws
    // IllegalArgumentException for NaN.
    val text = DecimalFormat("#,##0", symbols).format(abs(value).roundToLong())
    // The minus sign is added only when something is left after rounding: -0.4 rounds to 0 and
    // gives "Rp 0", not "-Rp 0".
    return if (value < 0 && text != "0") "-Rp $text" else "Rp $text"
}

/** Kepala hub Operasional dengan jabatan akun sebagai lencana. */
@Composable
fun OpsHeroHeader(labels: List<String>) {
    // The gradient is drawn before statusBarsPadding, so it fills the area under the status bar
    // while the texts are pushed below it.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(KartiniColors.brandGreenDeep, KartiniColors.brandGreen)))
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 18.dp)
    ) {
        Text("Operasional", color = KartiniColors.white, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Fasilitas sesuai jabatan Anda", color = KartiniColors.white.copy(alpha = 0.8f), fontSize = 12.5.sp)
        // The spacer and chip row appear only when there are labels, so a header without labels
        // has no empty gap at the bottom.
        if (labels.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each label becomes a translucent white pill on the gradient; the row lays the
                // chips out in a single line.
                labels.forEach { LabelChip(it, KartiniColors.white.copy(alpha = 0.18f), KartiniColors.white) }
            }
        }
    }
}

/**
 * A pill-shaped tag: RoundedCornerShape(50) is 50 percent of the height, so the ends are fully
 * round. The background comes before the padding, so the colour also covers the padding.
 */
@Composable
private fun LabelChip(text: String, bg: Color, fg: Color) {
    Text(
        text,
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** Judul bagian. */
@Composable
fun OpsSectionTitle(text: String) {
    Text(text, color = KartiniColors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/** Kartu fasilitas di hub; garis aksen di kiri, seluruh kartu bisa diketuk. */
@Composable
fun OpsFacilityCard(
    title: String,
    description: String,
    badges: List<String>,
    accent: Color,
    onClick: () -> Unit,
) {
    // The clickable modifier goes to OpsCard, which appends fillMaxWidth and hands it to the Card,
    // so a tap anywhere on the card calls onClick.
    OpsCard(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The accent bar is a fixed 44dp tall and does not grow with a long description.
            Box(Modifier.width(4.dp).height(44.dp).background(accent, RoundedCornerShape(2.dp)))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width is left after the 4dp bar and the
            // 12dp gap.
            Column(Modifier.weight(1f)) {
                Text(title, color = KartiniColors.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(description, color = KartiniColors.onSurfaceMuted, fontSize = 12.5.sp)
                if (badges.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Badges use the card's accent colour as text on a 12 percent tint of the
                        // same colour.
                        badges.forEach { LabelChip(it, accent.copy(alpha = 0.12f), accent) }
                    }
                }
            }
        }
    }
}

/** Keadaan kosong: teks di tengah kartu redup. */
@Composable
fun OpsEmpty(text: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(KartiniColors.creamDeep, RoundedCornerShape(14.dp))
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = KartiniColors.onSurfaceMuted, fontSize = 13.sp)
    }
}

/** Bilah judul layar operasional dengan tombol kembali. */
@Composable
fun OpsTopBar(title: String, subtitle: String?, onBack: () -> Unit) {
    // Uses the same gradient and status-bar handling as OpsHeroHeader, so screens opened from the
    // hub keep its colour.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(KartiniColors.brandGreenDeep, KartiniColors.brandGreen)))
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali", tint = KartiniColors.white)
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = KartiniColors.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The subtitle line is only laid out when a subtitle is given, and the title then sits
            // alone beside the back button.
            subtitle?.let { Text(it, color = KartiniColors.white.copy(alpha = 0.8f), fontSize = 12.sp) }
        }
    }
}

/** Kartu permukaan untuk isi layar operasional. */
@Composable
fun OpsCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier is applied first and fillMaxWidth after it, so every OpsCard spans the
    // width whatever the caller passes.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = KartiniColors.creamSurface),
        border = androidx.compose.foundation.BorderStroke(1.dp, KartiniColors.dividerLight),
    ) {
        // The content runs in a ColumnScope inside 14dp padding, so callers can stack children and
        // use Column-only modifiers such as weight.
        Column(Modifier.padding(14.dp), content = content)
    }
}

/** Baris label–nilai. */
@Composable
fun OpsKeyValue(key: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // The fixed 110dp key column lines the values up across consecutive rows; the value takes
        // the rest of the width and wraps there.
        Text(key, color = KartiniColors.onSurfaceMuted, fontSize = 12.5.sp, modifier = Modifier.width(110.dp))
        Text(value, color = KartiniColors.onSurface, fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}

/** Tombol utama selebar layar. */
@Composable
fun OpsPrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = KartiniColors.brandGreen, contentColor = KartiniColors.white),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** Tombol garis untuk aksi kedua. */
@Composable
fun OpsGhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Unlike OpsPrimaryButton, it does not fill the width; the caller's modifier decides its
    // width.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = RoundedCornerShape(12.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, KartiniColors.brandGreen),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = KartiniColors.brandGreenDeep),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** Isian teks satu baris dengan label atau placeholder. */
@Composable
fun OpsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    label: String? = null,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // A null label or placeholder passes a null slot, so the field reserves no space for it.
    // Passing any modifier replaces the fillMaxWidth default, so the caller must then set the
    // width.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = KartiniColors.brandGreen,
            unfocusedBorderColor = KartiniColors.outline,
            focusedLabelColor = KartiniColors.brandGreen,
        ),
    )
}
