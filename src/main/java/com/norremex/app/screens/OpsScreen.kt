/*
 * Switches the operations area between a hub of facility cards filtered by the user's roles and
 * one full facility screen at a time. OpsScreen keeps the key of the open facility in remembered
 * state. OpsHub reports a card tap through onOpen, which sets that key. Each facility screen gets
 * a back callback that resets the key to null, which returns to the hub. OpsHub works out which
 * cards to show from the roles in the MeResponse and shows an empty notice when none of them
 * match.
 */
package com.norremex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norremex.app.api.ApiClient
import com.norremex.app.api.MeResponse
import com.norremex.app.location.LocationValidator
import com.norremex.app.screens.ops.DriverTripsScreen
import com.norremex.app.screens.ops.OpnameScreen
import com.norremex.app.screens.ops.PosScreen
import com.norremex.app.screens.ops.ProductAdminScreen
import com.norremex.app.ui.components.OpsEmpty
import com.norremex.app.ui.components.OpsFacilityCard
import com.norremex.app.ui.components.OpsHeroHeader
import com.norremex.app.ui.components.OpsSectionTitle
import com.norremex.app.ui.theme.KartiniColors

/**
 * Card accent colours: the driver and catalog cards use fixed ARGB values, while the opname and
 * POS cards reuse the theme's brand colours.
 */
private val AccentDriver = Color(0xFF1D6FB8)
private val AccentOpname = KartiniColors.brandOrange
private val AccentPos = KartiniColors.brandGreen
private val AccentCatalog = Color(0xFF6A3FB5)

@Composable
fun OpsScreen(
    api: ApiClient,
    locationValidator: LocationValidator,
    me: MeResponse,
    showMessage: (String) -> Unit
) {
    // Key of the opened facility; null shows the hub
    var selected by remember { mutableStateOf<String?>(null) }

    // These keys must match the strings OpsHub passes to onOpen exactly; any other value,
    // including null, falls through to the hub. The driver screen gets the location validator
    // instead of me, while the other three screens get me.
    when (selected) {
        "driver" -> DriverTripsScreen(api, locationValidator, showMessage) { selected = null }
        "opname" -> OpnameScreen(api, me, showMessage) { selected = null }
        "products" -> ProductAdminScreen(api, me, showMessage) { selected = null }
        "pos" -> PosScreen(api, me, showMessage) { selected = null }
        else -> OpsHub(me, onOpen = { selected = it })
    }
}

@Composable
private fun OpsHub(response: MeResponse, onOpen: (String) -> Unit) {
    // These hasRole flags decide which cards are visible, while the header labels below read
    // response.roles directly.
    val driver = response.hasRole("DRIVER")
    val operator = response.hasRole("PRAMUNIAGA")
    val inspector = response.hasRole("KEPALA_GUDANG")
    val cashier = response.hasRole("KASIR")
    // Header labels follow the order of response.roles; each role is uppercased before matching,
    // unknown roles are skipped, and a repeated role adds its label twice.
    val jabatanLabels = buildList {
        response.roles.forEach { role ->
            when (role.uppercase()) {
                "PRAMUNIAGA" -> add("Pramuniaga")
                "KASIR" -> add("Kasir")
                "KEPALA_GUDANG" -> add("Kepala Gudang")
                "DRIVER" -> add("Driver")
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(KartiniColors.creamBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            OpsHeroHeader(jabatanLabels)

            // Only this inner column scrolls, so the hero header stays fixed above the list of
            // cards.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 16.dp)
            ) {
                OpsSectionTitle("Fasilitas Tersedia")
                Spacer(Modifier.height(12.dp))

                // Each shown card adds its own trailing 12dp spacer, so the gaps stay even
                // whatever subset of cards appears.
                if (driver) {
                    OpsFacilityCard(
                        title = "Perjalanan & Surat Jalan",
                        description = "Mulai & pantau perjalanan, kirim lokasi, dan buat surat jalan.",
                        badges = listOf("Driver"),
                        accent = AccentDriver,
                        onClick = { onOpen("driver") }
                    )
                    Spacer(Modifier.height(12.dp))
                }

                // The card appears for either role and its text depends on which roles are held.
                // For example, a user with only PRAMUNIAGA has operator true and inspector false,
                // so the else description is used and the badges are just Pramuniaga.
                if (operator || inspector) {
                    OpsFacilityCard(
                        title = "Stock Opname",
                        description = when {
                            operator && inspector -> "Hitung stok per area, lakukan opname full, dan crosscek hasil."
                            inspector -> "Opname full perusahaan & crosscek hasil opname pramuniaga."
                            else -> "Hitung & catat stok barang di area Anda."
                        },
                        badges = buildList {
                            if (operator) add("Pramuniaga")
                            if (inspector) add("Kepala Gudang")
                        },
                        accent = AccentOpname,
                        onClick = { onOpen("opname") }
                    )
                    Spacer(Modifier.height(12.dp))
                }

                // Only KEPALA_GUDANG sees this card, so an inspector sees both the opname card and
                // the product admin card.
                if (inspector) {
                    OpsFacilityCard(
                        title = "Kelola Barang",
                        description = "Tambah & ubah master barang yang dipakai POS dan Stock Opname.",
                        badges = listOf("Kepala Gudang"),
                        accent = AccentCatalog,
                        onClick = { onOpen("products") }
                    )
                    Spacer(Modifier.height(12.dp))
                }

                if (cashier) {
                    OpsFacilityCard(
                        title = "POS Kasir",
                        description = "Layani transaksi penjualan, atur keranjang, diskon & pembayaran.",
                        badges = listOf("Kasir"),
                        accent = AccentPos,
                        onClick = { onOpen("pos") }
                    )
                    Spacer(Modifier.height(12.dp))
                }

                // The notice shows only when all four flags are false; roles outside these four
                // still add nothing to the hub.
                if (!driver && !operator && !inspector && !cashier) {
                    Spacer(Modifier.height(24.dp))
                    OpsEmpty("Akun Anda belum memiliki jabatan operasional.\nHubungi admin untuk pengaturan peran.")
                }
            }
        }
    }
}
