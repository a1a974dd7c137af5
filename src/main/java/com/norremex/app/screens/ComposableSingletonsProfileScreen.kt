/*
 * Supplies fixed label and title content for the profile screen: bold text labels, a logout label
 * with a leading icon, and a title row with a lock badge. Most take a RowScope receiver, so they
 * fit Row-based content slots, while the title builds its own Row. They share no state and read
 * only theme colors and a drawable resource.
 */
package com.norremex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norremex.app.R
import com.norremex.app.ui.theme.KartiniColors

/**
 * Composable lambdas used by ProfileScreen.kt, held as singletons so
 * recompositions don't allocate new lambdas.
 */
object ComposableSingletonsProfileScreen {
    /**
     * No color is given, so the Text takes the content color that the enclosing slot provides.
     */
    internal val changePhotoLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ganti", fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }

    internal val recordFaceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Rekam", fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The explicit brand green overrides the slot's content color, unlike the two labels above.
     */
    internal val recordFaceAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Rekam Ulang", color = KartiniColors.brandGreen, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * The escape is the Unicode minus character rather than an ASCII hyphen.
     */
    internal val leadMinusFiveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u22125", color = KartiniColors.brandGreen, fontWeight = FontWeight.Bold)
    }

    internal val leadPlusFiveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "+5", color = KartiniColors.brandGreen, fontWeight = FontWeight.Bold)
    }

    /**
     * The icon has a null content description, so accessibility services read only the text. The
     * icon keeps its fixed tint while the text follows the slot's color.
     */
    internal val logoutLabel: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_logout), null, Modifier.size(20.dp), tint = KartiniColors.statusBadFg)
        Spacer(Modifier.width(8.dp))
        Text(text = "Keluar", fontWeight = FontWeight.Bold)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Batal", color = KartiniColors.onSurfaceMuted, fontWeight = FontWeight.SemiBold)
    }

    /**
     * There is no RowScope receiver, so this lambda fits slots typed as a plain composable.
     */
    internal val changePasswordTitle: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before background so the fill follows the 11dp rounded corners. In the
            // reverse order the square 38dp background would show past the clip.
            Box(
                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(KartiniColors.brandGreenSoft),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.Lock, null, Modifier.size(20.dp), tint = KartiniColors.brandGreen)
            }
            Spacer(Modifier.width(10.dp))
            // The color is set explicitly, so the title does not depend on the surrounding content
            // color.
            Text(text = "Ganti Password", color = KartiniColors.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
