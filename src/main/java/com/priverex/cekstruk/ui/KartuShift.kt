/*
 * Renders the cashier shift card from the shared shift state, which holds a JSON object or null
 * when no shift is open. Both buttons pass the same scope, context and proses flag to jalankan,
 * and are disabled while proses is true. After each POST, muat reloads shift and riwayat, so the
 * card switches between the active view and the opening form. The opening form fills kasAwal
 * either by direct entry or from the pecAwal denomination counts.
 */
package com.priverex.cekstruk.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Format
import com.priverex.cekstruk.data.angka
import com.priverex.cekstruk.data.teks
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.Toast

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Shows the active shift, or the form for opening a new one when none is open.
@Composable
fun ColumnScope.KartuShift(
    admin: Boolean,
    cakupan: CoroutineScope,
    ctx: Context,
    pecAwal: SnapshotStateMap<String, String>,
    shift: MutableState<JSONObject?>,
    proses: MutableState<Boolean>,
    riwayat: MutableState<List<JSONObject>>,
    kasAwal: MutableState<String>,
) {
    Judul("Shift kasir")
    val sh = shift.value
    if (sh != null) {
        BarisNilai("Shift aktif", teks(sh, "nama"), warna = hijau, tebal = true)
        BarisNilai("Mulai", teks(sh, "mulai"))
        BarisNilai("Kas awal", Format.rp(angka(sh, "kasAwal")))
        // The opening difference row appears only when selisihAwal is nonzero,
        // so a drawer that matched at opening adds no extra row.
        if (angka(sh, "selisihAwal") != 0L) BarisNilai("Selisih saat buka", rpTanda(angka(sh, "selisihAwal")), warna = kuning)
        Text("Shift ini ditutup otomatis saat Tutup Kas di bawah disimpan.", color = abu, fontSize = 12.sp)
        // Only admins get this manual close button.
        if (admin) {
            OutlinedButton(
                onClick = {
                    jalankan(cakupan, proses, ctx) {
                        // The reload after closing is what swaps the card back
                        // to the opening form once the shift comes back null.
                        Api.post("/api/shift/tutup"); muat(shift, riwayat)
                    }
                },
                modifier = Modifier.fillMaxWidth(), enabled = !proses.value,
            ) { Text("Tutup Kas") }
        }
    } else {
        Text("Belum ada shift yang dibuka. Buka shift saat mulai bertugas supaya selisih kas bisa ditelusuri per orang.", color = abu, fontSize = 13.sp)
        IsianRupiah("Uang cash di laci saat mulai", kasAwal.value, { kasAwal.value = it })
        // The counter overwrites typed input with its total, for example a
        // total of 150000 gives "150000", while a total of 0 clears the field
        // instead of writing "0".
        HitungPecahan(pecAwal) { total -> kasAwal.value = if (total > 0) total.toString() else "" }
        // An empty kasAwal is refused with a toast, but "0" is accepted, so an
        // empty drawer must be typed explicitly.
        Button(
            onClick = {
                if (kasAwal.value.isEmpty()) Toast.makeText(ctx, "Isi uang cash di laci (isi 0 kalau kosong)", Toast.LENGTH_SHORT).show()
                else jalankan(cakupan, proses, ctx) {
                    val b = JSONObject().put("kasAwal", kasAwal.value).put("pecahan", pecahanJson(pecAwal))
                    // The amount field and counts are cleared only after the
                    // post call in the same block, then muat replaces the form
                    // with the new shift.
                    Api.post("/api/shift/buka", b); kasAwal.value = ""; pecAwal.clear(); muat(shift, riwayat)
                }
            },
            modifier = Modifier.fillMaxWidth(), enabled = !proses.value,
        ) { Text("Buka Shift") }
    }
}
