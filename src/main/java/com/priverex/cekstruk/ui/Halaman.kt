/*
 * Halaman menu yang menampung bagian yang sudah ada: beranda (saldo, peringatan batas, urutan
 * rekening, pembaruan), shift & tutup kas, data transaksi, riwayat jual, kasbon dan cek harga.
 * Setiap halaman memuat datanya sendiri saat dibuka.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Penjualan
import com.priverex.cekstruk.data.Printer
import com.priverex.cekstruk.data.Saldo
import com.priverex.cekstruk.data.Versi
import com.priverex.cekstruk.data.angka
import com.priverex.cekstruk.data.benar
import com.priverex.cekstruk.data.teks
import com.priverex.cekstruk.data.teksQty
import com.priverex.cekstruk.platform.LocalContext
import com.priverex.cekstruk.platform.Toast
import kotlinx.coroutines.launch
import org.json.JSONObject

// ─────────────────────────── Beranda ───────────────────────────

/** Rekening (dan uang cash) yang saldonya di bawah batas minimum Saldo.batasMin. */
fun peringatanSaldo(s: Saldo): List<String> =
    (s.rekening.map { Triple(it.id.toString(), it.nama, it.saldo) } + Triple("cash", "Uang cash", s.cash))
        .mapNotNull { (id, nama, saldo) ->
            val batas = s.batasMin[id] ?: 0L
            if (batas > 0 && saldo < batas) "Saldo $nama tinggal ${rp(saldo)} (batas ${rp(batas)})" else null
        }

@Composable
fun LayarBeranda() {
    val saldo = Data.saldo
    Layar {
        if (Versi.terbaru.isNotEmpty() && Versi.ditunda != Versi.terbaru) Kartu { PanelPembaruan() }
        if (saldo == null) Text("Memuat...", Modifier.padding(16.dp)) else {
            val awas = peringatanSaldo(saldo)
            if (awas.isNotEmpty()) Kartu {
                Judul("Saldo menipis")
                awas.forEach { Text(it, color = Merah) }
            }
            Kartu { with(SaldoKartuIsi(saldo)) { invoke() } }
            Kartu {
                Toggle("Urutan rekening", listOf("asli" to "Asli", "nama" to "Nama", "saldo" to "Saldo terbesar"), Data.urutRek) {
                    Data.aturUrutRek(it)
                }
            }
        }
    }
}

/** Versi baru: unduh, pasang, atau tunda (tunda tidak ada bila pembaruan wajib). */
@Composable
fun PanelPembaruan() {
    Judul(if (Versi.wajib) "Pembaruan wajib" else "Pembaruan tersedia")
    Text("Versi ${Versi.terbaru.ifEmpty { "baru" }} tersedia. Versi terpasang ${Versi.sekarang}.")
    if (Versi.persen >= 0) {
        LinearProgressIndicator({ Versi.persen / 100f }, Modifier.fillMaxWidth())
        Text("Mengunduh ${Versi.persen}%", color = Abu, fontSize = 12.sp)
    }
    if (Versi.galat.isNotEmpty()) Text(Versi.galat, color = Merah)
    if (Versi.siap != null) Button({ Versi.pasang() }, Modifier.fillMaxWidth()) { Text("Pasang sekarang") }
    else Button({ Versi.mulaiUnduh() }, Modifier.fillMaxWidth(), enabled = Versi.persen < 0) { Text("Unduh pembaruan") }
    if (!Versi.wajib) TextButton({ Versi.ditunda = Versi.terbaru }) { Text("Nanti saja") }
}

// ─────────────────────────── Shift & tutup kas ───────────────────────────

@Composable
fun LayarKas() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val shift = remember { mutableStateOf<JSONObject?>(null) }
    val riwayat = remember { mutableStateOf(listOf<JSONObject>()) }
    val proses = remember { mutableStateOf(false) }
    val pecAwal = remember { mutableStateMapOf<String, String>() }
    val kasAwal = remember { mutableStateOf("") }
    val pecTutup = remember { mutableStateMapOf<String, String>() }
    val cash = remember { mutableStateOf("") }
    val rek = remember { mutableStateMapOf<String, String>() }
    val catatan = remember { mutableStateOf("") }
    val hasil = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(Unit) { jalankan(scope, proses, ctx) { muat(shift, riwayat) } }
    Layar {
        Kartu { KartuShift(Data.saya?.admin == true, scope, ctx, pecAwal, shift, proses, riwayat, kasAwal) }
        Kartu {
            IsiKartuTutupKas(pecTutup, ctx, cash, rek, catatan, proses, hasil,
                { blok -> jalankan(scope, proses, ctx, blok) }, { muat(shift, riwayat) })
        }
        hasil.value?.let { r -> Kartu { HasilSelisihKartu(r.angka("selisih"), r) } }
        Kartu { RiwayatKartuIsi(riwayat) }
    }
}

// ─────────────────────────── Data transaksi ───────────────────────────

@Composable
fun LayarDataTrx() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { scope.jalankan(ctx) { Data.muatTrx() } }
    val saldo = Data.saldo
    Layar {
        Text("${Data.trx.size} transaksi, terbaru di atas", color = abu, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        Kartu {
            if (Data.trx.isEmpty()) Text("Belum ada transaksi.", color = abu)
            Data.trx.forEach { t ->
                KV("${saldo?.namaJenis(t.jenis) ?: t.jenis}${t.labelJalur} • ${rp(t.nom)}",
                    catatan = listOf(t.waktuTampil, t.ket, t.statusTampil, if (t.ref.isEmpty()) "" else "Ref ${t.ref}")
                        .filter { it.isNotEmpty() }.joinToString(" • ")) {
                    TextButton({ scope.jalankan(ctx) { Printer.cetak(ctx, t); Toast.makeText(ctx, "Struk dikirim ke printer", Toast.LENGTH_SHORT).show() } }) { Text("Cetak") }
                    TextButton({ kirimNotaWA(ctx, t) }) { Text("WhatsApp") }
                }
                HorizontalDivider()
            }
        }
    }
}

// ─────────────────────────── Riwayat jual ───────────────────────────

@Composable
fun LayarRiwayatJual() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val proses = remember { mutableStateOf(false) }
    val batalkan = remember { mutableStateOf<Penjualan?>(null) }
    val alasan = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { scope.jalankan(ctx) { Data.muatPenjualan() } }
    Layar {
        Kartu {
            Judul("Riwayat penjualan")
            if (Data.penjualan.isEmpty()) Text("Belum ada penjualan.", color = abu)
            Data.penjualan.forEach { p ->
                KV("J-${p.id} • ${rp(p.total)}", if (p.batal) "BATAL" else "", Merah,
                    catatan = listOf(p.waktu, p.nama, p.teksBayar, if (p.batal) "alasan: ${p.alasanBatal}" else "")
                        .filter { it.isNotEmpty() }.joinToString(" • ")) {
                    TextButton({ scope.jalankan(ctx) { Printer.cetakJual(ctx, p) } }) { Text("Cetak") }
                    if (!p.batal) TextButton({ alasan.value = ""; batalkan.value = p }) { Text("Batalkan", color = Merah) }
                }
                HorizontalDivider()
            }
        }
    }
    batalkan.value?.let { p ->
        AlertDialog(
            onDismissRequest = { batalkan.value = null },
            title = { Text("Batalkan penjualan J-${p.id}?") },
            text = {
                OutlinedTextField(alasan.value, { alasan.value = it }, Modifier.fillMaxWidth(), label = { Text("Alasan") })
            },
            confirmButton = {
                TextButton({ proses.value = true; scope.launch { batalkanPenjualan(p, ctx, alasan, batalkan, proses) } },
                    enabled = !proses.value) { Text("Batalkan penjualan") }
            },
            dismissButton = { TextButton({ batalkan.value = null }) { Text("Tutup") } },
        )
    }
}

// ─────────────────────────── Kasbon ───────────────────────────

@Composable
fun LayarKasbon() {
    val scope = rememberCoroutineScope()
    val daftar = remember { mutableStateOf(listOf<JSONObject>()) }
    LaunchedEffect(Unit) { muatKasbonSaldo(daftar) }
    Layar {
        Kartu {
            Judul("Kasbon")
            if (daftar.value.isEmpty()) Text("Belum ada kasbon.", color = abu)
            daftar.value.forEach { k ->
                KV(k.teks("nama"), if (k.benar("lunas")) "lunas" else rp(k.angka("sisa")),
                    if (k.benar("lunas")) Hijau else Merah, catatan = k.teks("hp"))
            }
        }
        TombolSekunder("Muat ulang", { scope.launch { muatKasbonSaldo(daftar) } })
    }
}

// ─────────────────────────── Cek harga ───────────────────────────

/** Produk dengan barcode ini di Data.produk: nama, harga dan stok, atau kabar bahwa kodenya tak dikenal. */
fun cekHarga(kode: String): HasilScan =
    Data.produk.firstOrNull { it.barcode.isNotEmpty() && it.barcode == kode.trim() }
        ?.let { HasilScan("${it.nama} — ${rp(it.jual)} / ${it.satuan} — stok ${teksQty(it.stok)}", true) }
        ?: HasilScan("Kode $kode tidak dikenal", false)

/** Satu kode dari kotak pemindai: tampilkan hasilnya, kosongkan kotak, lalu lanjut atau tutup. */
internal fun pemindaiBarcodeMasuk(
    kode: MutableState<String>, terus: Boolean, tutup: () -> Unit, fokus: FocusRequester,
    dapatTerbaru: State<(String) -> HasilScan>, hasil: MutableState<HasilScan?>, jumlah: MutableState<Int>,
) {
    val k = kode.value.trim()
    if (k.isEmpty()) return
    hasil.value = dapatTerbaru.value(k)
    jumlah.value++
    kode.value = ""
    if (terus) fokus.requestFocus() else tutup()
}

@Composable
fun LayarCekHarga() {
    val kode = remember { mutableStateOf("") }
    val hasil = remember { mutableStateOf<HasilScan?>(null) }
    val jumlah = remember { mutableStateOf(0) }
    val fokus = remember { FocusRequester() }
    val dapat = rememberUpdatedState<(String) -> HasilScan> { cekHarga(it) }
    val enter = remember { PemindaiEnterKeyHandler(kode, true, { kode.value = "" }, fokus, dapat, hasil, jumlah) }
    val esc = remember { PemindaiEscapeKeyHandler { kode.value = ""; hasil.value = null } }
    // Alat pemindai USB: kodenya datang lewat ScannerAlat walau kotak ini tidak fokus.
    TerimaScanner { k -> hasil.value = cekHarga(k); jumlah.value++; kode.value = ""; true }
    LaunchedEffect(Unit) { fokus.requestFocus() }
    Layar {
        Kartu {
            Judul("Cek harga")
            Text("Pindai barcode dengan alat pemindai, atau ketik kodenya lalu tekan Enter.", color = abu, fontSize = 13.sp)
            OutlinedTextField(kode.value, { kode.value = it }, Modifier.fillMaxWidth().focusRequester(fokus)
                .onPreviewKeyEvent { enter(it) || esc(it) }, label = { Text("Kode barang") }, singleLine = true)
            hasil.value?.let { Text(it.pesan, color = if (it.berhasil) Hijau else Merah, fontWeight = FontWeight.Bold, fontSize = 18.sp) }
            if (jumlah.value > 0) Text("${jumlah.value} kode dicek", color = abu, fontSize = 12.sp)
        }
    }
}
