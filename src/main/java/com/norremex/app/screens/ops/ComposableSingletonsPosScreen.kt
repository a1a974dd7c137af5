/*
 * Gathers the POS screen's fixed labels, dialog titles and badge as object fields, so each
 * composable lambda is built once and shared. PosText, PosMuted, PosPrimary, PosDanger and
 * PosGreen are not imported, so they resolve from this same package, and moving the object
 * elsewhere needs those imports. Fields with a RowScope receiver fit only row-receiver slots,
 * while the plain ones fit slots that take no receiver.
 */
package com.norremex.app.screens.ops

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, capture-free composable lambdas used by PosScreen; the RowScope ones are TextButton contents.
internal object ComposableSingletonsPosScreen {
    /**
     * The single glyph is drawn white and bold at 24 sp, so it reads only on a dark surface behind
     * it.
     */
    internal val backArrowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "‹", fontSize = 24.sp, color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * Emits two texts and a spacer with no layout of its own, so the caller's container decides
     * the arrangement. The 6 dp spacer sets only a height, so it separates the texts only when
     * they are stacked vertically.
     */
    internal val startServingIntro: @Composable () -> Unit = {
        Text(text = "Mulai Melayani", fontSize = 16.sp, color = PosText, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Tekan tombol di bawah untuk mulai sesi kasir. Tidak perlu mengisi kas awal — cukup layani transaksi, sistem mencatat penjualan otomatis.",
            fontSize = 13.sp,
            color = PosMuted,
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Batal", color = PosMuted)
    }

    internal val scanDialogTitle: @Composable () -> Unit = {
        Text(text = "Scan / Input Barcode", color = PosText, fontWeight = FontWeight.ExtraBold)
    }

    internal val searchLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cari", color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    internal val closeVariantDialogLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Tutup", color = PosMuted)
    }

    /**
     * The text is white with inner padding but has no background of its own, so the badge color
     * must come from the container it sits in.
     */
    internal val lowStockBadge: @Composable () -> Unit = {
        Text(text = "Stok rendah", modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }

    internal val clearCartLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Kosongkan", fontSize = 12.sp, color = PosDanger, fontWeight = FontWeight.Bold)
    }

    /**
     * The glyph is the Unicode minus sign, not an ASCII hyphen, so keep that character when
     * editing.
     */
    internal val minusLabel: @Composable RowScope.() -> Unit = {
        Text(text = "−", fontSize = 20.sp, color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    internal val plusLabel: @Composable RowScope.() -> Unit = {
        Text(text = "+", fontSize = 20.sp, color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    internal val removeLineLabel: @Composable RowScope.() -> Unit = {
        Text(text = "✕", fontSize = 14.sp, color = PosDanger, fontWeight = FontWeight.Bold)
    }

    /**
     * Same as minusLabel, but at 18 sp instead of 20 sp.
     */
    internal val smallMinusLabel: @Composable RowScope.() -> Unit = {
        Text(text = "−", fontSize = 18.sp, color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    /**
     * Matches plusLabel except for its 18 sp size.
     */
    internal val smallPlusLabel: @Composable RowScope.() -> Unit = {
        Text(text = "+", fontSize = 18.sp, color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    /**
     * There are two "Hapus" labels in this object, differing only in weight. Use the one that
     * matches the call site's style rather than merging them.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Hapus", fontSize = 12.sp, color = PosDanger, fontWeight = FontWeight.Bold)
    }

    internal val saleDoneTitle: @Composable () -> Unit = {
        Text(text = "Transaksi Berhasil", color = PosPrimary, fontWeight = FontWeight.ExtraBold)
    }

    internal val shareLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Bagikan", color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    internal val newSaleLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Transaksi Baru", color = PosGreen, fontWeight = FontWeight.Bold)
    }

    internal val customerDialogTitle: @Composable () -> Unit = {
        Text(text = "Pelanggan / Member", color = PosText, fontWeight = FontWeight.ExtraBold)
    }

    internal val removeCustomerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Hapus", fontSize = 12.sp, color = PosDanger)
    }

    /**
     * The 12 dp padding sits on the text itself, which gives the option its spacing without a
     * wrapper.
     */
    internal val walkInCustomerOption: @Composable () -> Unit = {
        Text(text = "Pelanggan Umum (tanpa member)", modifier = Modifier.padding(12.dp), color = PosText, fontSize = 13.sp)
    }

    /**
     * Identical to closeHeldOrdersLabel, while closeVariantDialogLabel differs by using normal
     * weight.
     */
    internal val closeCustomerDialogLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Tutup", color = PosMuted, fontWeight = FontWeight.Bold)
    }

    internal val heldOrdersTitle: @Composable () -> Unit = {
        Text(text = "Pesanan Ditahan", color = PosText, fontWeight = FontWeight.ExtraBold)
    }

    /**
     * Styled the same as closeCustomerDialogLabel, so a style change meant for every close label
     * must be made here, there and in closeVariantDialogLabel.
     */
    internal val closeHeldOrdersLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Tutup", color = PosMuted, fontWeight = FontWeight.Bold)
    }
}
