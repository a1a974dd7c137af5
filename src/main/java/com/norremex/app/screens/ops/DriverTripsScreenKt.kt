package com.norremex.app.screens.ops

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norremex.app.api.ApiClient
import com.norremex.app.api.TripItem
import com.norremex.app.ui.components.OpsCard
import com.norremex.app.ui.components.OpsGhostButton
import com.norremex.app.ui.components.OpsPrimaryButton
import com.norremex.app.ui.components.OpsSectionTitle
import com.norremex.app.ui.components.OpsTextField
import kotlinx.coroutines.launch

/**
 * Form that creates a delivery note for the given trip item from recipient details and a list of
 * goods rows.
 */
@Composable
private fun NoteForm(
    client: ApiClient,
    item: TripItem,
    showMessage: (String) -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var recipient by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Each row holds name, qty and unit. The list starts with one blank row.
    val rows = remember { mutableStateListOf(Triple("", "", "")) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OpsSectionTitle("Data Penerima")
        Spacer(Modifier.height(12.dp))
        OpsTextField(recipient, onValueChange = { recipient = it }, label = "Nama penerima / tujuan")
        Spacer(Modifier.height(10.dp))
        OpsTextField(address, onValueChange = { address = it }, label = "Alamat")
        Spacer(Modifier.height(10.dp))
        OpsTextField(note, onValueChange = { note = it }, label = "Catatan")

        Spacer(Modifier.height(16.dp))
        OpsSectionTitle("Daftar Barang")
        Spacer(Modifier.height(10.dp))
        rows.forEachIndexed { index, row ->
            OpsCard {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Barang ${index + 1}",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.weight(1f))
                        // Hapus only appears when there are two or more rows, so the list always
                        // keeps at least one row to type into.
                        if (rows.size > 1) {
                            Text(
                                "Hapus",
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.clickable {
                                    rows.removeAt(index)
                                },
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Triple is immutable, so an edit copies the list, replaces the entry at index
                    // and refills rows. The size check skips an edit whose index no longer exists,
                    // for example after a row above was removed.
                    OpsTextField(row.first, onValueChange = {
                        val mutable = rows.toMutableList()
                        if (mutable.size > index) { mutable[index] = mutable[index].copy(first = it); rows.clear(); rows.addAll(mutable) }
                    }, label = "Nama barang")
                    Spacer(Modifier.height(6.dp))
                    OpsTextField(row.second, onValueChange = {
                        val mutable = rows.toMutableList()
                        if (mutable.size > index) { mutable[index] = mutable[index].copy(second = it); rows.clear(); rows.addAll(mutable) }
                    }, label = "Qty")
                    Spacer(Modifier.height(6.dp))
                    OpsTextField(row.third, onValueChange = {
                        val mutable = rows.toMutableList()
                        if (mutable.size > index) { mutable[index] = mutable[index].copy(third = it); rows.clear(); rows.addAll(mutable) }
                    }, label = "Satuan")
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        OpsGhostButton(
            text = "+ Tambah Baris",
            onClick = { rows.add(Triple("", "", "")) },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))

        // Rows with a blank name are dropped and the rest are sent in order. Qty and unit go out
        // as typed, unchecked. For rows ("Semen","10","sak") and ("","5","kg"), only the first is
        // sent. The request is still sent when no row has a name, with an empty item list.
        OpsPrimaryButton(
            text = if (saving) "Menyimpan…" else "Simpan Surat Jalan",
            onClick = {
                val its = rows.filter { row -> row.first.isNotBlank() }.map { row ->
                    com.norremex.app.api.DeliveryNoteItemRequest(row.first, row.second, row.third)
                }
                saving = true
                scope.launch {
                    // saving is set before launch and disables the button, so a second tap cannot
                    // send a duplicate. It goes back to false only on failure, so the user can
                    // retry. On success it stays true and onDone runs. A failure with no message
                    // shows "Gagal".
                    client.createDeliveryNote(item.id, com.norremex.app.api.DeliveryNoteRequest(recipient, address, note, its))
                        .onSuccess { showMessage("Surat jalan disimpan."); onDone() }
                        .onFailure { showMessage(it.message ?: "Gagal"); saving = false }
                }
            },
            enabled = !saving,
        )
        Spacer(Modifier.height(10.dp))
        OpsGhostButton(
            text = "Batal",
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(20.dp))
    }
}
