/*
 * Builds the core card of the add-transaction screen, which holds the transaction-type chips, the
 * picker for the account that takes the money and the own-account checkbox. The constructor flags
 * fix which parts appear. The MutableState holders are owned by the caller and shared with the
 * rest of the screen, so every pick here writes straight into that shared state. The chosen
 * account is kept in rekIdState as a string: either an account id in text form or the key "cash".
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.data.REK_CASH
import com.priverex.cekstruk.data.Saldo

/**
 * Kartu input inti tambah-transaksi: jenis transaksi, rekening penampung
 * (untuk EDC termasuk uang cash) dan centang rekening sendiri. Berbagi state
 * dengan bagian lain layar.
 */
class LayarCatatKartu(
    private val edcJenis: Boolean,
    private val saldo: Saldo,
    private val rekIdState: MutableState<String>,
    private val keCash: Boolean,
    private val digital: Boolean,
    private val admin: Boolean,
    private val sendiriState: MutableState<Boolean>,
    private val jenisState: MutableState<String>,
    private val nominalState: MutableState<String>,
    private val biayaOtoState: MutableState<Boolean>,
    private val biayaState: MutableState<String>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun Kartu(kartu: ColumnScope) {
        // The whole body runs inside the caller's column scope, so the card's items stack in the
        // caller's Column.
        with(kartu) {
            Judul("Jenis transaksi")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Every shared state holder is passed to the type chips.
                LayarCatatOpsi(saldo, jenisState, sendiriState, rekIdState,
                    nominalState, biayaOtoState, biayaState)
            }
            Spacer(Modifier.height(6.dp))

            // Penampung; untuk EDC termasuk opsi uang cash
            if (edcJenis) {
                // The cash entry always comes first, and account ids become string keys, so an
                // account with id 3 named "BRI" becomes ("3", "BRI").
                val opsi: List<Pair<String, String>> =
                    listOf(REK_CASH to "Uang cash") + saldo.rekening.map { it.id.toString() to it.nama }
                // The current choice is the pair whose key equals rekIdState. It is null,
                // meaning nothing is shown as chosen, when the stored value matches no entry.
                Pilihan("Penampung", opsi.firstOrNull { it.first == rekIdState.value }, opsi,
                    { it.second }, { rekIdState.value = it.first })
                if (keCash) {
                    Text("Fee sewa EDC dari nasabah diterima tunai: uang cash bertambah sebesar biaya admin.",
                        color = Abu, fontSize = 12.sp)
                }
            } else {
                // The digital flag changes only the label; the list is the same accounts.
                val judulRek = if (digital) "Bayar dari saldo (deposit)" else "Rekening penampung"
                // The comparison goes through id.toString(), so a stored "cash" left over from
                // an EDC type matches no account and the selection shows as empty.
                Pilihan(judulRek, saldo.rekening.find { it.id.toString() == rekIdState.value },
                    saldo.rekening, { it.nama }, { rekIdState.value = it.id.toString() })
            }

            // The checkbox appears only for admin types that are not digital.
            if (admin && !digital) {
                // Tapping anywhere on the row flips the shared flag, and the Checkbox itself
                // sets it directly to its new value.
                Row(Modifier.clickable { sendiriState.value = !sendiriState.value },
                    verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(sendiriState.value, { sendiriState.value = it })
                    Text("Transaksi rekening sendiri (bukan nasabah)", fontSize = 14.sp)
                }
            }
        }
    }
}
