/*
 * Renders an AppNotice as a tappable card whose accent colour and icon depend on its kind. styleOf
 * maps each of the four NoticeKind values to a theme foreground colour and a filled icon.
 * AppNoticeCard applies that accent to the icon, the bold title and a faint background tint.
 * Tapping anywhere inside the card calls onDismiss. The card holds no state of its own, so the
 * caller decides whether the notice goes away.
 */
package com.norremex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norremex.app.ui.theme.KartiniColors

/**
 * Accent colour and icon that an [AppNoticeCard] uses for one [NoticeKind].
 */
private data class NoticeStyle(
    val accent: Color,
    val icon: ImageVector,
)

/**
 * The when has no else branch, so adding a NoticeKind value will not compile until it is given a
 * style here.
 */
private fun styleOf(kind: NoticeKind): NoticeStyle = when (kind) {
    NoticeKind.SUCCESS -> NoticeStyle(KartiniColors.statusOkFg, Icons.Filled.CheckCircle)
    NoticeKind.ERROR -> NoticeStyle(KartiniColors.statusBadFg, Icons.Filled.Error)
    NoticeKind.WARNING -> NoticeStyle(KartiniColors.statusWarnFg, Icons.Filled.Warning)
    NoticeKind.INFO -> NoticeStyle(KartiniColors.statusInfoFg, Icons.Filled.Info)
}

/** Kartu pemberitahuan; ketuk untuk menutup. */
@Composable
fun AppNoticeCard(notice: AppNotice, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    val style = styleOf(notice.kind)
    // Padding comes before clip and clickable, so the 16 by 12 dp outer margin ignores taps, while
    // the ripple and touch area follow the 14 dp rounded corners.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onDismiss),
        color = Color.White,
        shadowElevation = 6.dp,
    ) {
        // The accent at 8% alpha over the white Surface gives a pale tint of the kind's colour
        // behind the content.
        Row(
            Modifier.background(style.accent.copy(alpha = 0.08f)).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no contentDescription, so screen readers announce only the title and
            // message text.
            Icon(style.icon, contentDescription = null, tint = style.accent, modifier = Modifier.size(26.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the 26 dp icon and 12 dp
            // spacer, so long text wraps inside the card.
            Column(Modifier.weight(1f)) {
                Text(notice.title, color = style.accent, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // A null message shows the title alone, but an empty string still adds an empty
                // Text.
                notice.message?.let { Text(it, color = KartiniColors.onSurface, fontSize = 13.sp) }
            }
        }
    }
}
