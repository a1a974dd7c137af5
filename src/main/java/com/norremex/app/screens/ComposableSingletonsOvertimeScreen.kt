/*
 * Holds fixed composable lambdas for the overtime screen as properties of one object, so each
 * lambda is created once and the same reference is passed on every recomposition. The receiver
 * types show where each slot fits: LazyItemScope lambdas are list item content, RowScope lambdas
 * suit button content, ColumnScope holds the empty-state block, and the receiverless ones fill
 * icon, title and label parameters. None of them reads state or takes arguments, so all text,
 * colors and sizes are fixed and change only by editing this object.
 */
package com.norremex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norremex.app.R
import com.norremex.app.ui.theme.KartiniColors

// Static composable content shared by the overtime screen.
internal object ComposableSingletonsOvertimeScreen {
    /**
     * Kept as its own value even though spacerBelowTitle draws an identical 2.dp spacer, so the
     * gap above and the gap below the title can be changed independently.
     */
    internal val spacerAboveTitle: @Composable LazyItemScope.() -> Unit = {
            Spacer(Modifier.height(2.dp))
        }

    internal val historyTitle: @Composable LazyItemScope.() -> Unit = {
            OvertimeSectionTitle("Riwayat Pengajuan")
        }

    internal val spacerBelowTitle: @Composable LazyItemScope.() -> Unit = {
            Spacer(Modifier.height(2.dp))
        }

    /**
     * Gives the Add vector a content description so screen readers announce it, while the
     * decorative icon in emptyState passes null and is skipped.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Ajukan lembur",
        )
    }

    /**
     * The content sits in its own Column, so the ColumnScope receiver goes unused and only limits
     * where this lambda can be passed.
     */
    internal val emptyState: @Composable ColumnScope.() -> Unit = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // clip comes before background, so the soft green fill is drawn only inside the
                // circle; swapping them would paint a square.
                Box(
                    modifier = Modifier.size(52.dp).clip(CircleShape)
                        .background(KartiniColors.brandGreenSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    // At 26.dp the icon is half of the 52.dp circle, leaving 13.dp of green fill
                    // on each side once centered.
                    Icon(
                        painter = painterResource(R.drawable.ic_tab_lembur),
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = KartiniColors.brandGreen,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Belum ada pengajuan lembur",
                    color = KartiniColors.onSurface,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                // The "+" in this hint matches the Add icon in addIcon, so the two should change
                // together.
                Text(
                    text = "Tekan tombol + untuk mengajukan lembur.",
                    color = KartiniColors.onSurfaceMuted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

    /**
     * Only this label sets the brand color and SemiBold weight; cancelLabel keeps the default text
     * style of its surrounding button.
     */
    internal val sendLabel: @Composable RowScope.() -> Unit = {
            Text("Kirim", color = KartiniColors.brandGreen, fontWeight = FontWeight.SemiBold)
        }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
            Text("Batal")
        }

    internal val dialogTitle: @Composable () -> Unit = {
        Text(
            "Ajukan Lembur",
            color = KartiniColors.onSurface,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The date format appears only as label text; nothing here checks what is typed into the
     * field.
     */
    internal val dateLabel: @Composable () -> Unit = {
            Text("Tanggal (YYYY-MM-DD)")
        }

    internal val startLabel: @Composable () -> Unit = {
            Text("Mulai")
        }

    internal val endLabel: @Composable () -> Unit = {
            Text("Selesai")
        }

    internal val reasonLabel: @Composable () -> Unit = {
            Text("Keperluan (opsional)")
        }
}
