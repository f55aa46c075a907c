/*
 * Halaman Pengaturan (batas saldo, tarif biaya, jenis transaksi sendiri, Telegram, cadangan) dan
 * Printer Struk. Setiap tombol memanggil fungsi aksi yang sudah ada lewat jalankan, sehingga
 * galatnya tampil sebagai pesan singkat dan datanya dimuat ulang oleh fungsi itu sendiri.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.AturPrinter
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Printer
import com.priverex.cekstruk.data.benar
import com.priverex.cekstruk.data.teks
import com.priverex.cekstruk.platform.LocalContext
import com.priverex.cekstruk.platform.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Null, zero and negative values all become "", so the field shows empty instead of "0". For
 * example, 2500 gives "2500" and 0 gives "".
 */
private fun angkaAtauKosong(n: Long?) = n?.takeIf { it > 0 }?.toString() ?: ""

/**
 * The fields in the first two cards are rebuilt from `Data.saldo` through `remember(saldo)`. The
 * jenis, Telegram and backup fields are remembered without a key, so they keep typed text when
 * saldo changes. Telegram and backup values come from one load at start.
 */
@Composable
fun LayarPengaturan() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val proses = remember { mutableStateOf(false) }
    // When `saldo` is null, `tarif` is null too, and every tariff field starts empty.
    val saldo = Data.saldo
    val tarif = saldo?.tarif
    // Isian diisi ulang dari saldo setiap kali saldo dimuat ulang sesudah simpan.
    val batas = remember(saldo) { mutableStateMapOf<String, String>().apply { saldo?.batasMin?.forEach { (k, v) -> put(k, v.toString()) } } }
    val otoAktif = remember(saldo) { mutableStateOf(saldo?.otoAktif ?: false) }
    val perKel = remember(saldo) { mutableStateOf(angkaAtauKosong(tarif?.perKelipatan)) }
    val kelipatan = remember(saldo) { mutableStateOf(angkaAtauKosong(tarif?.kelipatan)) }
    val tagihan = remember(saldo) { mutableStateOf(angkaAtauKosong(tarif?.tagihan)) }
    val edc = remember(saldo) { mutableStateOf(angkaAtauKosong(tarif?.edc)) }
    // Named bill tariffs are held as (name, fee text) pairs. Pairs are immutable, so every edit
    // below replaces the pair at its index.
    val daftarTagihan = remember(saldo) { mutableStateListOf<Pair<String, String>>().apply { tarif?.daftarTagihan?.forEach { add(it.nama to it.biaya.toString()) } } }
    val jenisNama = remember { mutableStateOf("") }
    val jenisArah = remember { mutableStateOf("masuk") }
    val notif = remember { mutableStateOf(JSONObject()) }
    val token = remember { mutableStateOf("") }
    val chatId = remember { mutableStateOf("") }
    val jam = remember { mutableStateOf("") }
    val aktif = remember { mutableStateOf(false) }
    val cadangan = remember { mutableStateOf(JSONObject()) }
    val kirimTelegram = remember { mutableStateOf(false) }
    // Both requests run in sequence inside one block. If /api/notif fails, /api/cadangan is not
    // fetched. The token is never filled from the server; only the "adaToken" flag is shown.
    LaunchedEffect(Unit) {
        jalankan(scope, proses, ctx) {
            notif.value = Api.obj("/api/notif")
            chatId.value = notif.value.teks("chatId"); jam.value = notif.value.teks("jam"); aktif.value = notif.value.benar("aktif")
            cadangan.value = Api.obj("/api/cadangan")
            kirimTelegram.value = cadangan.value.benar("kirimTelegram")
        }
    }
    // Every action button reads `siap`, so all of them are off together while `proses` is true.
    val siap = !proses.value
    Layar {
        // Only the `batas` map goes to the limit card. The tariff fields stay in this card.
        Kartu { KartuBatasSaldo(saldo, batas, scope, ctx) }

        Kartu {
            Judul("Tarif biaya admin")
            Toggle("Biaya otomatis per kelipatan", listOf(true to "Aktif", false to "Mati"), otoAktif.value) { otoAktif.value = it }
            IsianRupiah("Biaya per kelipatan", perKel.value) { perKel.value = it }
            IsianRupiah("Kelipatan nominal", kelipatan.value) { kelipatan.value = it }
            IsianRupiah("Biaya bayar tagihan", tagihan.value) { tagihan.value = it }
            IsianRupiah("Biaya EDC", edc.value) { edc.value = it }
            Text("Tarif tagihan bernama", color = abu, fontSize = 12.sp)
            // Rows are addressed by index. After `removeAt`, later rows shift up by one, and the
            // state list redraws them.
            daftarTagihan.forEachIndexed { i, (nama, biaya) ->
                Isian("Nama tagihan ${i + 1}", nama, { daftarTagihan[i] = it to daftarTagihan[i].second })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IsianAngka("Biaya", biaya, { daftarTagihan[i] = daftarTagihan[i].first to it }, Modifier.weight(1f))
                    TextButton({ daftarTagihan.removeAt(i) }) { Text("Hapus", color = Merah) }
                }
            }
            // A new row starts with an empty name and an empty fee.
            TextButton({ daftarTagihan.add("" to "") }) { Text("+ Tarif tagihan") }
            // The Toast shows only when `simpanTarif` returns without throwing.
            TombolEmas("Simpan tarif", onClick = {
                jalankan(scope, proses, ctx) { simpanTarif(otoAktif, perKel, kelipatan, tagihan, edc, daftarTagihan); Toast.makeText(ctx, "Tarif tersimpan", Toast.LENGTH_SHORT).show() }
            }, enabled = siap)
        }

        Kartu {
            Judul("Jenis transaksi sendiri")
            // Custom types come from `saldo`, and each row has its own delete button using the
            // same busy flag.
            saldo?.jenisKustom?.forEach { j ->
                KV(j.nama, catatan = "arah ${j.arah}") { TextButton({ jalankan(scope, proses, ctx) { hapusJenis(j) } }, enabled = siap) { Text("Hapus", color = Merah) } }
            }
            Isian("Nama jenis", jenisNama.value, { jenisNama.value = it.take(40) }, contoh = "mis. Tarik EDC")
            // The stored direction is one of three codes: "masuk", "keluar" or "edc".
            Toggle("Arah uang", listOf("masuk" to "Masuk", "keluar" to "Keluar", "edc" to "EDC"), jenisArah.value) { jenisArah.value = it }
            // Adding stays disabled until the name has a non-blank character. Names are cut to 40
            // characters above.
            TombolSekunder("Tambah jenis", { jalankan(scope, proses, ctx) { simpanJenis(jenisNama, jenisArah) } }, enabled = siap && jenisNama.value.isNotBlank())
        }

        Kartu {
            Judul("Notifikasi Telegram")
            Text(if (notif.value.benar("adaToken")) "Token bot tersimpan. Kosongkan token untuk memakai yang lama." else "Belum ada token bot.", color = abu, fontSize = 12.sp)
            Isian("Token bot", token.value, { token.value = it.trim() })
            Isian("Chat ID", chatId.value, { chatId.value = it.trim() })
            // The lookup needs a typed token. It receives both the token and chatId holders.
            TextButton({ jalankan(scope, proses, ctx) { cariChatId(token, chatId) } }, enabled = siap && token.value.isNotEmpty()) { Text("Cari chat ID dari pesan terakhir ke bot") }
            // Only digits and a length of two are enforced here. Values such as "24" or "99" can
            // still be typed.
            Isian("Jam laporan harian (0-23)", jam.value, { jam.value = it.filter { c -> c.isDigit() }.take(2) })
            Toggle("Laporan harian", listOf(true to "Aktif", false to "Mati"), aktif.value) { aktif.value = it }
            // `notif` is passed along with the fields, and its "pesan" text is shown below when it
            // is not empty.
            TombolEmas("Simpan notifikasi", onClick = { jalankan(scope, proses, ctx) { simpanNotif(token, chatId, jam, aktif, notif); Toast.makeText(ctx, "Notifikasi tersimpan", Toast.LENGTH_SHORT).show() } }, enabled = siap)
            TombolSekunder("Kirim pesan uji", { jalankan(scope, proses, ctx) { tesNotif(notif) } }, enabled = siap)
            if (notif.value.teks("pesan").isNotEmpty()) Text(notif.value.teks("pesan"), color = Hijau)
        }

        Kartu {
            Judul("Cadangan data")
            Toggle("Kirim cadangan harian ke Telegram", listOf(true to "Ya", false to "Tidak"), kirimTelegram.value) { kirimTelegram.value = it }
            TombolEmas("Simpan", onClick = { jalankan(scope, proses, ctx) { simpanCadangan(kirimTelegram, cadangan) } }, enabled = siap)
            TombolSekunder("Kirim cadangan sekarang", { jalankan(scope, proses, ctx) { kirimCadangan(cadangan); Toast.makeText(ctx, "Cadangan dikirim", Toast.LENGTH_SHORT).show() } }, enabled = siap)
            // The last-backup time appears only when the server returned a non-empty "terakhir".
            if (cadangan.value.teks("terakhir").isNotEmpty()) Text("Cadangan terakhir: ${cadangan.value.teks("terakhir")}", color = abu, fontSize = 12.sp)
        }
    }
}

/**
 * Each control writes both to a local state, which triggers the redraw, and straight to
 * AturPrinter. This screen has no save step.
 */
@Composable
fun LayarPrinter() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val proses = remember { mutableStateOf(false) }
    // AturPrinter is built once per composition from the context, and its current values seed the
    // states below.
    val atur = remember { AturPrinter(ctx) }
    var daftar by remember { mutableStateOf(listOf<Pair<String, String>>()) }
    var alamat by remember { mutableStateOf(atur.alamat) }
    var lebar by remember { mutableStateOf(atur.lebar) }
    var atas by remember { mutableStateOf(atur.atas) }
    var bawah by remember { mutableStateOf(atur.bawah) }
    var otomatis by remember { mutableStateOf(atur.otomatis) }
    var laci by remember { mutableStateOf(atur.laci) }
    var laciOtomatis by remember { mutableStateOf(atur.laciOtomatis) }
    var laciPin by remember { mutableStateOf(atur.laciPin) }
    // The installed-printer list is loaded off the main thread as (name, address) pairs.
    LaunchedEffect(Unit) { daftar = withContext(Dispatchers.IO) { Printer.daftarTerpasang(ctx) } }
    val yaTidak = listOf(true to "Ya", false to "Tidak")
    Layar {
        Kartu {
            Judul("Printer Struk")
            // The current printer is matched by address. If the saved address is not in the list,
            // the picker shows "— Pilih —". Choosing a printer stores both the address and the
            // name.
            Pilihan("Printer", daftar.find { it.second == alamat }, daftar, { it.first }) {
                alamat = it.second; atur.alamat = it.second; atur.nama = it.first
            }
            if (daftar.isEmpty()) Text("Belum ada printer terpasang di komputer ini.", color = abu, fontSize = 12.sp)
            // `atur.nama` is read directly rather than from state. It is set in the same click as
            // `alamat`, whose change causes the redraw.
            if (alamat.isNotEmpty()) Text("Terpilih: ${atur.nama} ($alamat)", color = abu, fontSize = 12.sp)
            // The paper width is stored as a characters-per-line count: 32 or 48.
            Toggle("Lebar kertas", listOf(32 to "58 mm (32 huruf)", 48 to "80 mm (48 huruf)"), lebar) { lebar = it; atur.lebar = it }
            Isian("Teks atas struk", atas, { atas = it; atur.atas = it })
            Isian("Teks bawah struk", bawah, { bawah = it; atur.bawah = it })
            Toggle("Cetak otomatis saat transaksi dicatat", yaTidak, otomatis) { otomatis = it; atur.otomatis = it }
            Toggle("Laci uang lewat printer", yaTidak, laci) { laci = it; atur.laci = it }
            // Drawer options are hidden while `laci` is off, but their saved values stay
            // unchanged.
            if (laci) {
                Toggle("Buka laci otomatis saat penjualan", yaTidak, laciOtomatis) { laciOtomatis = it; atur.laciOtomatis = it }
                // The stored pin value is 0 or 1. Only the chip labels name the pins.
                Toggle("Pin laci", listOf(0 to "Pin 2", 1 to "Pin 5"), laciPin) { laciPin = it; atur.laciPin = it }
            }
            TombolEmas("Tes cetak", onClick = {
                jalankan(scope, proses, ctx) { Printer.tes(ctx); Toast.makeText(ctx, "Tes cetak dikirim ke printer", Toast.LENGTH_SHORT).show() }
            }, enabled = !proses.value)
            // The open-drawer button shows only when drawer support is on, and it shares the busy
            // flag with the test print.
            if (laci) TombolSekunder("Buka laci", { jalankan(scope, proses, ctx) { Printer.bukaLaci(ctx) } }, enabled = !proses.value)
        }
    }
}
