/*
 * Renders the modal that offers an app update, driven entirely by its parameters. The caller owns
 * the version, notes, mandatory flag and download state, and reacts through onUpdate and onSkip. A
 * mandatory update blocks every dismissal route and hides the skip button. While downloading, both
 * buttons are disabled and a spinner shows the caller's progress text. The layout is a white
 * rounded card with a green gradient header over a padded body of optional sections.
 */
package com.norremex.app.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norremex.app.ui.theme.KartiniColors

// Isi tombol "Lewati".
private val skipButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Lewati",
        fontWeight = FontWeight.SemiBold,
        color = KartiniColors.onSurfaceMuted,
        textAlign = TextAlign.Center,
    )
}

/**
 * Nothing is remembered here. After onUpdate, the caller must recompose with downloading set to
 * true to lock the buttons. After onSkip, the caller must stop composing the dialog to remove it.
 */
@Composable
fun UpdateDialog(
    versionName: String,
    mandatory: Boolean,
    notes: String?,
    downloading: Boolean,
    progressText: String?,
    onUpdate: () -> Unit,
    onSkip: () -> Unit,
) {
    // Back press and outside taps dismiss only for optional updates. The dismiss callback checks
    // mandatory as well, so for an optional update every path ends in onSkip, and for a mandatory
    // one nothing happens.
    Dialog(
        onDismissRequest = { if (!mandatory) onSkip() },
        properties = DialogProperties(
            dismissOnBackPress = !mandatory,
            dismissOnClickOutside = !mandatory,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // With the platform default width turned off, the 0.92 fraction sizes the card against the
        // full window width. The clip comes before the background so the white fill follows the 22
        // dp corners.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White),
        ) {
            // Header gradient
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(KartiniColors.brandGreenDeep, KartiniColors.brandGreen)
                        )
                    )
                    .padding(horizontal = 22.dp, vertical = 22.dp),
            ) {
                Text(
                    "Pembaruan Aplikasi",
                    color = Color.White,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Versi terbaru $versionName tersedia",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                )
            }

            Column(modifier = Modifier.padding(22.dp)) {
                // Null, empty or whitespace-only notes skip the whole section, including its
                // trailing spacer. Inside the branch, notes is smart-cast to non-null.
                if (!notes.isNullOrBlank()) {
                    Text(
                        "Apa yang baru:",
                        color = KartiniColors.onSurface,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        notes,
                        color = KartiniColors.onSurfaceMuted,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                }

                // The mandatory warning takes the place of the skip button, which is not drawn in
                // this case.
                if (mandatory) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(KartiniColors.brandOrangeSoft)
                            .padding(12.dp),
                    ) {
                        Text(
                            "Pembaruan ini WAJIB. Anda harus memperbarui aplikasi untuk melanjutkan.",
                            color = KartiniColors.brandOrangeDeep,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                }

                // The progress row appears only while downloading. A null progressText falls back
                // to a generic downloading label.
                if (downloading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = KartiniColors.brandGreen,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            progressText ?: "Mengunduh pembaruan…",
                            color = KartiniColors.onSurfaceMuted,
                            fontSize = 13.sp,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                }

                // When disabled, the button keeps the brand tint at half alpha with white text.
                // onUpdate cannot fire twice, provided the caller sets downloading after the first
                // tap.
                Button(
                    onClick = onUpdate,
                    enabled = !downloading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = KartiniColors.brandGreen,
                        contentColor = Color.White,
                        disabledContainerColor = KartiniColors.brandGreen.copy(alpha = 0.5f),
                        disabledContentColor = Color.White,
                    ),
                ) {
                    // The label switches to a processing text for as long as downloading is true.
                    Text(
                        if (downloading) "Memproses…" else "Perbarui Sekarang",
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // Only optional updates get the skip button, and it is disabled during a download
                // so the user cannot skip partway through.
                if (!mandatory) {
                    Spacer(Modifier.height(4.dp))
                    TextButton(
                        onClick = onSkip,
                        enabled = !downloading,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            "Nanti saja",
                            color = KartiniColors.onSurfaceMuted,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
