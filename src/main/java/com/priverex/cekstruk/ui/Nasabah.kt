/*
 * File-private record whose fields, except nama, are mutable var properties.
 */
package com.priverex.cekstruk.ui

import androidx.compose.material3.TextButton
import androidx.compose.material3.HorizontalDivider
import com.priverex.cekstruk.data.Format
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.Intent
import com.priverex.cekstruk.platform.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.angka
import com.priverex.cekstruk.data.benar
import com.priverex.cekstruk.data.daftarObj
import com.priverex.cekstruk.data.teks
import com.priverex.cekstruk.platform.LocalContext
import java.util.Locale
import org.json.JSONObject

private data class Nasabah(
    val nama: String, var hp: String, var jumlah: Int, var total: Long,
    var terakhir: String, var kasbon: Long
)

/*
 * Builds the customer list by merging transactions and kasbon records into one map keyed by
 * trimmed, lowercased name, then filters it by the search box and sorts it for display. A one-time
 * effect loads transactions and, only when the current user may see kasbon, the kasbon list. Load
 * errors are ignored, so the screen still renders with whatever data is already there.
 */

// Nasabah: gabungan pelanggan dari transaksi (ket) + nama kasbon.

@Composable
fun LayarNasabah() {
    val ctx = LocalContext.current
    var cari by remember { mutableStateOf("") }
    var kasbon by remember { mutableStateOf(listOf<JSONObject>()) }
    // The Unit key makes this effect run once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        try { Data.muatTrx() } catch (e: Exception) { }
        try { if (Data.saya?.boleh("kasbon") == true) kasbon = daftarObj(Api.arr("/api/kasbon")) } catch (e: Exception) { }
    }
    val peta = linkedMapOf<String, Nasabah>()
    // Transactions are processed in ascending id order, so terakhir and a non-empty hp end up from
    // the highest-id transaction.
    Data.trx.sortedBy { it.id }.forEach { t ->
        if (t.ket.isBlank() || t.pihak == "sendiri" || t.status == "batal") return@forEach
        // Matching ignores case and outer spaces, so " Budi" and "budi" merge, and the lowest-id
        // spelling is shown.
        val k = t.ket.trim().lowercase(Locale.ROOT)
        val n = peta.getOrPut(k) { Nasabah(t.ket.trim(), "", 0, 0L, "", 0L) }
        n.jumlah++; n.total += t.nom; n.terakhir = t.iso
        if (t.hp.isNotEmpty()) n.hp = t.hp
    }
    kasbon.forEach { k ->
        val kunci = k.teks("nama").trim().lowercase(Locale.ROOT)
        if (kunci.isEmpty()) return@forEach
        val n = peta.getOrPut(kunci) { Nasabah(k.teks("nama").trim(), "", 0, 0L, "", 0L) }
        // Only records not marked lunas add their sisa to the customer's kasbon total.
        if (!k.benar("lunas")) n.kasbon += k.angka("sisa")
        // A phone number taken from a transaction is kept over one from kasbon.
        if (n.hp.isEmpty() && k.teks("hp").isNotEmpty()) n.hp = k.teks("hp")
    }
    val q = cari.trim().lowercase(Locale.ROOT)
    val daftar = peta.values
        .filter { q.isEmpty() || it.nama.lowercase(Locale.ROOT).contains(q) || it.hp.contains(q) }
        .sortedByDescending { it.terakhir }
    Layar {
        OutlinedTextField(cari, { cari = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp), placeholder = { Text("Cari nama / HP") }, singleLine = true)
        Text("${daftar.size} nasabah", fontSize = 13.sp, color = abu, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        Kartu { daftar.forEach { nasabahKartu(it, ctx) } }
    }
}

/** Satu nasabah: ringkasan transaksi & kasbon, dengan tombol WhatsApp bila ada nomor HP. */
@Composable
private fun nasabahKartu(n: Nasabah, ctx: Context) {
    val rinci = "${n.jumlah} trx • ${rp(n.total)}" +
        (if (n.terakhir.isNotEmpty()) " • terakhir ${tampilIso(n.terakhir)}" else "") +
        (if (n.hp.isNotEmpty()) " • ${n.hp}" else "")
    KV(n.nama, if (n.kasbon > 0) "kasbon ${rp(n.kasbon)}" else "", Merah, catatan = rinci) {
        if (n.hp.isNotEmpty()) TextButton({
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${Format.nomorWA(n.hp)}")))
        }) { Text("WhatsApp") }
    }
    HorizontalDivider()
}
