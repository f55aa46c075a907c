/*
 * Bagian kartu shift dan tutup kas: penghitung pecahan uang, warna dan tabel selisih, serta satu
 * baris riwayat. Selisih positif berarti uang nyata lebih banyak dari catatan.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.data.angka
import com.priverex.cekstruk.data.daftarObj
import com.priverex.cekstruk.data.teks
import org.json.JSONObject

/** Pecahan uang kertas dan logam rupiah. */
private val PECAHAN = listOf(100000L, 50000L, 20000L, 10000L, 5000L, 2000L, 1000L, 500L, 200L, 100L)

/** Total rupiah dari jumlah lembar/keping per pecahan. */
fun totalPecahan(pecahan: Map<String, String>): Long =
    pecahan.entries.sumOf { (p, n) -> (p.toLongOrNull() ?: 0L) * (n.filter { it.isDigit() }.toLongOrNull() ?: 0L) }

/** Isian jumlah per pecahan; setiap perubahan melaporkan totalnya. */
@Composable
fun HitungPecahan(pecahan: SnapshotStateMap<String, String>, saatTotal: (Long) -> Unit) {
    var buka by remember { mutableStateOf(false) }
    TextButton({ buka = !buka }) { Text(if (buka) "Tutup hitung pecahan" else "Hitung per pecahan uang") }
    if (!buka) return
    PECAHAN.chunked(5).forEach { baris ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            baris.forEach { p ->
                OutlinedTextField(
                    pecahan[p.toString()].orEmpty(),
                    { pecahan[p.toString()] = it.filter { c -> c.isDigit() }.take(5); saatTotal(totalPecahan(pecahan)) },
                    Modifier.weight(1f), label = { Text(labelPecahan(p), fontSize = 11.sp) }, singleLine = true,
                )
            }
        }
    }
    Text("Total pecahan: ${rp(totalPecahan(pecahan))}", color = Abu, fontSize = 13.sp)
}

private fun labelPecahan(p: Long) = if (p >= 1000) "${p / 1000}rb" else "$p"

/** Jumlah per pecahan yang terisi, mis. {"100000":"3"}. */
fun pecahanJson(pecahan: SnapshotStateMap<String, String>): JSONObject =
    JSONObject(pecahan.filterValues { it.isNotEmpty() })

fun warnaSelisih(tot: Long): Color = when {
    tot == 0L -> Hijau
    tot > 0 -> Kuning
    else -> Merah
}

/** Rincian selisih kas dan tiap rekening dari hasil tutup kas. */
@Composable
fun TabelSelisih(r: JSONObject) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        (listOfNotNull(r.optJSONObject("cash")?.put("nama", "Uang cash")) + r.optJSONArray("rek").daftarObj()).forEach { b ->
            val s = b.angka("selisih")
            KV(b.teks("nama"), rpTanda(s), warnaSelisih(s),
                catatan = "Catatan ${rp(b.angka("catatan"))} • Nyata ${rp(b.angka("nyata"))}")
        }
    }
}

/** Satu baris riwayat tutup kas. */
@Composable
fun ItemRiwayat(r: JSONObject) {
    val s = r.angka("selisih")
    KV(
        "${r.teks("waktu")} • ${r.teks("oleh")}",
        if (s == 0L) "cocok" else rpTanda(s), warnaSelisih(s),
        catatan = r.teks("catatan"),
    )
}
