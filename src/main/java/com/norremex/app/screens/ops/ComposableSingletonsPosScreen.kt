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
    internal val `lambda$-1897485122`: @Composable RowScope.() -> Unit = {
        Text(text = "‹", fontSize = 24.sp, color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * The text tells the cashier no opening cash is needed. If starting a session ever requires
     * one, this wording must change with it.
     */
    internal val `lambda$-1193978640`: @Composable () -> Unit = {
        Text(text = "Mulai Melayani", fontSize = 16.sp, color = PosText, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Tekan tombol di bawah untuk mulai sesi kasir. Tidak perlu mengisi kas awal — cukup layani transaksi, sistem mencatat penjualan otomatis.",
            fontSize = 13.sp,
            color = PosMuted,
        )
    }

    internal val `lambda$1280873664`: @Composable RowScope.() -> Unit = {
        Text(text = "Batal", color = PosMuted)
    }

    internal val `lambda$-804108615`: @Composable () -> Unit = {
        Text(text = "Scan / Input Barcode", color = PosText, fontWeight = FontWeight.ExtraBold)
    }

    internal val `lambda$351188960`: @Composable RowScope.() -> Unit = {
        Text(text = "Cari", color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-503350498`: @Composable RowScope.() -> Unit = {
        Text(text = "Tutup", color = PosMuted)
    }

    /**
     * The padding is on the Text itself, so the badge measures the 9sp text plus 5dp on each side
     * and 2dp above and below.
     */
    internal val `lambda$143534480`: @Composable () -> Unit = {
        Text(text = "Stok rendah", modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-2035565894`: @Composable RowScope.() -> Unit = {
        Text(text = "Kosongkan", fontSize = 12.sp, color = PosDanger, fontWeight = FontWeight.Bold)
    }

    /**
     * This is the Unicode minus sign (U+2212), not an ASCII hyphen. The 18sp pair further down
     * uses the same character.
     */
    internal val `lambda$1689371360`: @Composable RowScope.() -> Unit = {
        Text(text = "−", fontSize = 20.sp, color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-743230185`: @Composable RowScope.() -> Unit = {
        Text(text = "+", fontSize = 20.sp, color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$694822680`: @Composable RowScope.() -> Unit = {
        Text(text = "✕", fontSize = 14.sp, color = PosDanger, fontWeight = FontWeight.Bold)
    }

    /**
     * These glyphs match the 20sp pair above and differ only in size. A capture-free lambda cannot
     * take the size as a parameter, so each size needs its own value.
     */
    internal val `lambda$-2043799321`: @Composable RowScope.() -> Unit = {
        Text(text = "−", fontSize = 18.sp, color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$272401232`: @Composable RowScope.() -> Unit = {
        Text(text = "+", fontSize = 18.sp, color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    /**
     * There are three "Hapus" labels in this object, differing in size, color or weight. Use the
     * one that matches the call site's style rather than merging them.
     */
    internal val `lambda$-1013925533`: @Composable RowScope.() -> Unit = {
        Text(text = "Hapus", fontSize = 12.sp, color = PosDanger, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1386360994`: @Composable () -> Unit = {
        Text(text = "Transaksi Berhasil", color = PosPrimary, fontWeight = FontWeight.ExtraBold)
    }

    internal val `lambda$223953239`: @Composable RowScope.() -> Unit = {
        Text(text = "Bagikan", color = PosPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$751347289`: @Composable RowScope.() -> Unit = {
        Text(text = "Transaksi Baru", color = PosGreen, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-628461215`: @Composable () -> Unit = {
        Text(text = "Pelanggan / Member", color = PosText, fontWeight = FontWeight.ExtraBold)
    }

    internal val `lambda$-1702813071`: @Composable RowScope.() -> Unit = {
        Text(text = "Hapus", fontSize = 12.sp, color = PosDanger)
    }

    /**
     * The 12dp padding belongs to the Text, so it counts toward the option's measured size.
     */
    internal val `lambda$-857621545`: @Composable () -> Unit = {
        Text(text = "Pelanggan Umum (tanpa member)", modifier = Modifier.padding(12.dp), color = PosText, fontSize = 13.sp)
    }

    internal val `lambda$682816858`: @Composable RowScope.() -> Unit = {
        Text(text = "Tutup", color = PosMuted, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1999606998`: @Composable () -> Unit = {
        Text(text = "Pesanan Ditahan", color = PosText, fontWeight = FontWeight.ExtraBold)
    }

    internal val `lambda$-1695104431`: @Composable RowScope.() -> Unit = {
        Text(text = "Tutup", color = PosMuted, fontWeight = FontWeight.Bold)
    }
}
