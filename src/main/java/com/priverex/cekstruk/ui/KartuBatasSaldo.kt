/*
 * Shows a card of low-balance limit fields that all write into one shared state map. Each account
 * is keyed by its id as a string, and there are fixed "cash" and "kasbonMaks" keys. Pressing the
 * button copies the non-empty entries into a JSON object and runs simpanBatas in the given
 * coroutine scope.
 */
package com.priverex.cekstruk.ui

import androidx.compose.material3.Button
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.data.Saldo
import com.priverex.cekstruk.platform.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun ColumnScope.KartuBatasSaldo(
    saldo: Saldo?,
    batas: SnapshotStateMap<String, String>,
    cakupan: CoroutineScope,
    ctx: Context,
) {
    Judul("Peringatan saldo menipis")
    Text(
        "Muncul di Beranda kalau saldo di bawah batas. Kosongkan untuk mematikan.",
        color = abu, fontSize = 12.sp,
    )
    // When saldo is null, no account rows appear, but the cash and kasbon fields still do.
    saldo?.rekening?.forEach { r ->
        IsianRupiah(r.nama, batas[r.id.toString()].orEmpty()) { batas[r.id.toString()] = it }
    }
    IsianRupiah("Uang cash", batas["cash"].orEmpty()) { batas["cash"] = it }
    IsianRupiah("Batas kasbon per orang", batas["kasbonMaks"].orEmpty()) { batas["kasbonMaks"] = it }
    // Cleared fields are omitted from the payload. For example, {"3":"50000","cash":""} sends only
    // {"3":"50000"}.
    Button(
        onClick = {
            val o = JSONObject()
            batas.forEach { (k, v) -> if (v.isNotEmpty()) o.put(k, v) }
            cakupan.jalankan(ctx) { simpanBatas(o) }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Simpan batas") }
}
