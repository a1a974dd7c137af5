/*
 * Holds ready-made Compose content lambdas for a leave-request screen: spacer and title items for
 * a lazy list, an add icon, an empty-state block, and pieces of a request dialog such as its
 * title, category options, reason label and photo-picker button content. Each lambda is a val on a
 * singleton object, so every caller shares one instance rather than building a new lambda on each
 * recomposition. The receiver type of each lambda decides where it can be invoked: LazyItemScope
 * ones only inside lazy list items, ColumnScope and RowScope ones only inside matching Column or
 * Row slots. All colours come from KartiniColors.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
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

internal object ComposableSingletonsLeaveScreen {

        /**
         * Identical to spacerBelowTitle; together they place 2.dp above and below the title item,
         * so the gap on each side of it is the same.
         */
        val spacerAboveTitle: @Composable LazyItemScope.() -> Unit = @Composable {
                Spacer(modifier = Modifier.height(2.dp))
        }

        val listTitle: @Composable LazyItemScope.() -> Unit = @Composable {
                LeaveSectionTitle("Daftar Pengajuan")
        }

        val spacerBelowTitle: @Composable LazyItemScope.() -> Unit = @Composable {
                Spacer(modifier = Modifier.height(2.dp))
        }

        /**
         * The only icon in this object with a contentDescription; every other icon passes null, so
         * screen readers skip those and announce this one.
         */
        val addIcon: @Composable () -> Unit = @Composable {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "Ajukan izin"
                )
        }

        /**
         * The ColumnScope receiver requires a Column caller, yet it nests its own Column so that
         * fillMaxWidth, the 24.dp padding and centring apply to its children whatever the parent's
         * alignment is.
         */
        val emptyState: @Composable ColumnScope.() -> Unit = @Composable {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // clip comes before background so the soft-green fill is drawn as a 52.dp
                    // circle; putting background first would paint an unclipped square.
                    Box(
                        modifier = Modifier.size(52.dp).clip(shape = CircleShape)
                                .background(color = KartiniColors.brandGreenSoft),
                        contentAlignment = Alignment.Center
                    ) {
                        // At 26.dp the icon is half the 52.dp circle and is centred by
                        // contentAlignment, leaving 13.dp of fill on each side.
                        Icon(
                            painter = painterResource(id = R.drawable.ic_tab_izin),
                            contentDescription = null,
                            modifier = Modifier.size(26.dp),
                            tint = KartiniColors.brandGreen
                        )
                    }
                    // 12.dp separates the badge from the heading, while only 4.dp separates the
                    // heading from the hint below, keeping the two texts grouped.
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "Belum ada pengajuan",
                        color = KartiniColors.onSurface,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Tekan tombol + untuk mengajukan izin atau cuti.",
                        color = KartiniColors.onSurfaceMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
        }

        /**
         * The RowScope receiver matches the content slot that Material3 buttons take.
         */
        val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
                Text(text = "Batal")
        }

        val dialogTitle: @Composable () -> Unit = @Composable {
                Text(
                    text = "Ajukan Izin/Cuti",
                    color = KartiniColors.onSurface,
                    fontWeight = FontWeight.Bold
                )
        }

        val dropDownIcon: @Composable () -> Unit = @Composable {
                Icon(imageVector = Icons.Filled.ArrowDropDown, contentDescription = null)
        }

        /**
         * Both options pass a raw category code to labelCategory, so the text shown comes from
         * that function's result, not from these literals.
         */
        val sickOption: @Composable () -> Unit = @Composable {
                Text(text = labelCategory("SAKIT"))
        }

        val permitOption: @Composable () -> Unit = @Composable {
                Text(text = labelCategory("IZIN"))
        }

        val reasonLabel: @Composable () -> Unit = @Composable {
                Text(text = "Alasan")
        }

        /**
         * The icon, an 8.dp gap and the text form one RowScope lambda, laid out side by side by
         * the enclosing Row slot, and share the brandGreen colour.
         */
        val attachPhotoLabel: @Composable RowScope.() -> Unit = @Composable {
                Icon(
                    painter = painterResource(id = R.drawable.ic_camera),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = KartiniColors.brandGreen
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Pilih / Ambil Foto",
                    color = KartiniColors.brandGreen,
                    fontWeight = FontWeight.SemiBold
                )
        }

        /**
         * Reuses the ic_tab_izin drawable from the empty state, but smaller at 18.dp and tinted
         * olive instead of brandGreen.
         */
        val leaveIcon: @Composable () -> Unit = @Composable {
                Icon(
                    painter = painterResource(id = R.drawable.ic_tab_izin),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = KartiniColors.olive
                )
        }

}
