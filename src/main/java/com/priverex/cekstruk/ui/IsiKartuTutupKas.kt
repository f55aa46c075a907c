/*
 * Renders the cash-closing card, where the user enters the cash in the drawer, either typed
 * directly or summed from denominations, then the actual balance of each account listed in
 * Data.saldo, and an optional note. All input lives in state objects owned by the caller; this
 * composable only reads and writes them. Pressing the button checks that every amount is filled,
 * posts everything to /api/tutupkas, stores the response in hasilState, clears the inputs and then
 * reloads.
 */
package com.priverex.cekstruk.ui

import androidx.compose.material3.Button
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.Toast

import org.json.JSONArray
import org.json.JSONObject

// jalankan runs the block in the screen's coroutine scope while the process flag is set;
// muat reloads the shift and history after closing.
@Composable
internal fun ColumnScope.IsiKartuTutupKas(pecTutup: SnapshotStateMap<String, String>, ctx: Context, cashState: MutableState<String>, rek: SnapshotStateMap<String, String>, catatanState: MutableState<String>, prosesState: MutableState<Boolean>, hasilState: MutableState<JSONObject?>, jalankan: (suspend () -> Unit) -> Unit, muat: suspend () -> Unit) {
    var cash by cashState
    var catatan by catatanState
    val proses by prosesState
    var hasil by hasilState
    Judul("Tutup kas")
    Text("Hitung uang di laci dan cek saldo asli tiap rekening, lalu bandingkan dengan catatan aplikasi.", color = Abu, fontSize = 13.sp)
    IsianRupiah("Uang cash di laci", cash, { cash = it })
    // The denomination total overwrites the cash field; a total of zero empties the field instead,
    // so submitting is still blocked until a value is entered.
    HitungPecahan(pecTutup) { total -> cash = if (total > 0) total.toString() else "" }
    // Balances are keyed by the account id as a string, and an account with no entry shows an
    // empty field.
    Data.saldo?.rekening?.forEach { r -> IsianRupiah("Saldo asli ${r.nama}", rek[r.id.toString()] ?: "", { nilai -> rek[r.id.toString()] = nilai }) }
    // Notes are cut to 300 characters as they are typed.
    Isian("Catatan (boleh kosong)", catatan, { catatan = it.take(300) })
    Spacer(Modifier.height(8.dp))
    Button(
        enabled = !proses,
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            val daftarRek = Data.saldo?.rekening ?: emptyList()
            val kosong = daftarRek.firstOrNull { (rek[it.id.toString()] ?: "").isEmpty() }
            when {
                // An empty field blocks submission, so a true zero must be typed as 0. Cash is
                // checked first, then only the first account with an empty balance gets a toast.
                cash.isEmpty() -> Toast.makeText(ctx, "Isi uang cash di laci (isi 0 kalau kosong)", Toast.LENGTH_SHORT).show()
                kosong != null ->
                    Toast.makeText(ctx, "Isi saldo asli ${kosong.nama} (isi 0 kalau kosong)", Toast.LENGTH_SHORT).show()
                else -> jalankan {
                    val listRek = JSONArray()
                    daftarRek.forEach { r -> listRek.put(JSONObject().put("id", r.id.toString()).put("nominal", rek[r.id.toString()] ?: "0")) }
                    // If this call throws, the clearing below is skipped and the user's inputs
                    // stay on screen.
                    hasil = Api.post("/api/tutupkas", JSONObject().put("cash", cash).put("rek", listRek).put("catatan", catatan.trim()).put("pecahan", pecahanJson(pecTutup)))
                    // The inputs are cleared before muat runs, so the reloaded card starts empty.
                    cash = ""; catatan = ""; rek.clear(); pecTutup.clear()
                    muat()
                }
            }
        }
    ) { Text("Hitung selisih") }
}
