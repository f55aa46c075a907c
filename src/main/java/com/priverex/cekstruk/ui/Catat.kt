/*
 * Builds the screen for recording one transaction: the user picks a type and account, fills
 * amount, fee, reference and other fields, and can attach a receipt photo whose read fields fill
 * the form. Form values live in saveable state, while the photo and busy flags live in plain
 * remembered state. A picked or captured image goes through baca, which runs bacaStruk in a
 * coroutine and copies back only the fields it found. The save button runs simpan, which hands
 * every field to cekSimpan. A dup or mirip answer opens a warning dialog, and confirming a mirip
 * one calls simpan again with paksa set.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.platform.ActivityResultContracts
import com.priverex.cekstruk.platform.LocalContext
import com.priverex.cekstruk.platform.Uri
import com.priverex.cekstruk.platform.rememberLauncherForActivityResult
import java.awt.image.BufferedImage
import kotlinx.coroutines.launch

private const val HAMMING_MAX = 2

/**
 * Reads the shared Data snapshot on each recomposition and shows a loading text until saldo is
 * present.
 */
@Composable
fun LayarCatat() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val saldo = Data.saldo
    val saya = Data.saya
    // With no current user, admin is false, so the "Transaksi Sendiri" toggle stays hidden.
    val admin = saya?.admin ?: false

    // Form fields use rememberSaveable, so typed values survive configuration changes.
    var jenis by rememberSaveable { mutableStateOf("tarik") }
    var rekId by rememberSaveable {
        // Defaults to the account with the lowest id, as a string, for example ids 7 and 3 give
        // "3". It falls back to "" when saldo or its account list is missing or empty.
        mutableStateOf(saldo?.rekening?.sortedBy { it.id }?.firstOrNull()?.id?.toString() ?: "")
    }
    var sendiri by rememberSaveable { mutableStateOf(false) }
    var pending by rememberSaveable { mutableStateOf(false) }
    var ref by rememberSaveable { mutableStateOf("") }
    var tgl by rememberSaveable { mutableStateOf("") }
    var jam by rememberSaveable { mutableStateOf("") }
    var nominal by rememberSaveable { mutableStateOf("") }
    var ket by rememberSaveable { mutableStateOf("") }
    var hp by rememberSaveable { mutableStateOf("") }
    var biaya by rememberSaveable { mutableStateOf("") }
    var biayaOto by rememberSaveable { mutableStateOf(false) }
    var biayaJenis by rememberSaveable { mutableStateOf("luar") }
    var tarifDipilih by rememberSaveable { mutableStateOf("") }
    var produk by rememberSaveable { mutableStateOf("") }
    var hargaBeli by rememberSaveable { mutableStateOf("") }  // digital saja
    var hargaJual by rememberSaveable { mutableStateOf("") }  // digital saja
    var jalur by rememberSaveable { mutableStateOf("transfer") }
    var potongan by rememberSaveable { mutableStateOf("") }

    // The image, busy flags, result and popup are only remembered, so they reset when the screen
    // is recreated.
    var foto by remember { mutableStateOf<BufferedImage?>(null) }
    var membaca by remember { mutableStateOf(false) }
    var pesanOcr by remember { mutableStateOf("") }
    var menyimpan by remember { mutableStateOf(false) }
    var hasil by remember { mutableStateOf<HasilCek?>(null) }
    var popup by remember { mutableStateOf<HasilCek?>(null) }
    var lampirFoto by remember { mutableStateOf(false) }
    var fotoHp by remember { mutableStateOf(false) }   // dialog "foto struk pakai HP" terbuka
    val gulir = rememberScrollState()

    // These flags are recomputed on every recomposition from the current jenis, jalur, sendiri and
    // rekId.
    val info = saldo?.jenis(jenis)
    // The photo card shows only for a non-own "tarik" sent by transfer. For example, switching
    // jalur to "tunai" hides it.
    val pakaiFoto = !sendiri && jenis == "tarik" && jalur == "transfer"
    val digital = jenis == "digital"
    val edcJenis = info?.arah == "edc"
    // The "cash" value comes from the extra Cash entry in the account dropdown, not from an
    // account id.
    val keCash = edcJenis && rekId == "cash"

    // URI foto dari kamera
    var uriKamera by remember { mutableStateOf<Uri?>(null) }

    // Membaca foto struk lalu mengisi kolom yang terbaca.
    fun baca(img: BufferedImage) {
        // State is reset before the coroutine starts, so an earlier result or message never
        // lingers. The membaca flag disables the photo and save buttons until reading ends.
        foto = img
        hasil = null
        pesanOcr = ""
        membaca = true
        scope.launch {
            val struk = bacaStruk(img)
            if (struk == null) {
                pesanOcr = "Struk tidak terbaca"
            } else {
                // Only fields the receipt yielded are overwritten, and anything the reader missed
                // keeps what the user typed.
                struk.ref?.let { ref = it }
                struk.tgl?.let { tgl = it }
                struk.jam?.let { jam = it }
                struk.nominal?.let { nominal = it }
                struk.ket?.let { ket = it }
                // A fee printed on the receipt wins and switches auto fee off. Otherwise an auto
                // fee is recomputed from nominal, which may have just been filled above.
                val biayaStruk = struk.biaya
                if (biayaStruk != null) {
                    biaya = biayaStruk
                    biayaOto = false
                } else if (biayaOto && saldo != null) {
                    biaya = biayaOtomatis(saldo, jenis, nominal)
                }
            }
            membaca = false
        }
    }

    // Mengecek lalu menyimpan catatan; paksa = tetap simpan walau ada yang mirip.
    fun simpan(paksa: Boolean = false) {
        // Does nothing until saldo has loaded.
        val s = saldo ?: return
        menyimpan = true
        hasil = null
        scope.launch {
            // The image is sent only when the photo card applies and the user chose to keep the
            // photo. Otherwise null goes through.
            val h = cekSimpan(
                s, info, ctx, rekId, sendiri, jenis, jalur, tgl, jam, ref, nominal, biaya, biayaOto,
                biayaJenis, keCash, potongan, ket, hp, pending, digital, produk, hargaBeli, hargaJual,
                if (pakaiFoto && lampirFoto) foto else null, paksa
            )
            menyimpan = false
            // Without paksa, a dup or mirip answer goes to the popup instead of the inline result.
            // A forced save always shows its result inline.
            if (!paksa && (h.jenis == "dup" || h.jenis == "mirip")) {
                popup = h
            } else {
                hasil = h
                if (h.jenis == "ok") {
                    // After a successful save, the per-transaction fields are cleared. Type,
                    // account, date, time, jalur, pending and fee settings stay for the next
                    // entry.
                    ref = ""; nominal = ""; biaya = ""; ket = ""; hp = ""; produk = ""
                    hargaBeli = ""; hargaJual = ""; potongan = ""; foto = null; pesanOcr = ""
                }
                // Scrolls to the bottom so the result box under the button is visible.
                gulir.animateScrollTo(gulir.maxValue)
            }
        }
    }

    // --- launcher kamera / galeri ---
    rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok: Boolean ->
        if (ok) uriKamera?.let { bacaGambar(ctx, it) }?.let { baca(it) }
    }
    // A cancelled pick gives a null uri. That, or an image that cannot be loaded, is ignored.
    val launcherGaleri = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { bacaGambar(ctx, it) }?.let { baca(it) }
    }

    // All state and launchers are created above this return, so they exist whether or not saldo
    // has loaded.
    if (saldo == null) { Text("Memuat...", Modifier.padding(16.dp)); return }

    Layar(scroll = gulir) {
        Kartu {
            // Picking a type recomputes the fee when auto fee is on, using the new jenis.
            Dropdown("JENIS", jenis) {
                saldo.daftarJenis.forEach { j ->
                    DropdownMenuItem(text = { Text(j) }, onClick = {
                        jenis = j
                        if (biayaOto) biaya = biayaOtomatis(saldo, jenis, nominal)
                        it()
                    })
                }
            }
            if (edcJenis) {
                val rekList = saldo.rekening.sortedBy { it.id }
                // Shows "— Pilih —" when rekId matches no account, for example the initial "" when
                // the account list was empty.
                Dropdown("REKENING", if (keCash) "Cash" else rekList.find { it.id.toString() == rekId }?.label ?: "— Pilih —") {
                    rekList.forEach { r -> DropdownMenuItem(text = { Text(r.label) }, onClick = { rekId = r.id.toString(); it() }) }
                    DropdownMenuItem(text = { Text("Cash") }, onClick = { rekId = "cash"; it() })
                }
            }
            // The toggle hides for digital sales, but sendiri keeps its last value.
            if (admin && !digital) Toggle("Transaksi Sendiri", listOf(false to "Tidak", true to "Ya"), sendiri, { sendiri = it })
        }

        if (jenis == "tarik" && !sendiri) Kartu {
            // Changing jalur drops any attached photo and OCR message, since the photo only
            // applies to transfers.
            Toggle("Jalur", listOf("transfer" to "Transfer", "tunai" to "Tunai"), jalur, { jalur = it; foto = null; pesanOcr = "" })
            if (jalur == "transfer") IsianTeks("NO. REFERENSI", ref, { ref = it })
        }

        if (pakaiFoto) Kartu {
            TombolSekunder(
                if (membaca) "Membaca struk..." else if (foto != null) "Lampirkan / Ganti Foto Struk (opsional)" else "Lampirkan Foto Struk (opsional)",
                onClick = { launcherGaleri.launch("image/*") }, enabled = !membaca
            )
            TombolSekunder("Foto Struk pakai HP", onClick = { fotoHp = true }, enabled = !membaca)
            // Runs the reader again on the same image, for example after a read that failed.
            if (foto != null && !membaca) TombolSekunder("Baca Ulang Struk", onClick = { foto?.let { baca(it) } })
            if (pesanOcr.isNotEmpty()) Text(pesanOcr, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            // The keep-photo toggle appears only once an image exists, and lampirFoto decides
            // whether simpan sends it.
            if (foto != null) Toggle("Simpan Foto Struk", listOf(false to "Tidak", true to "Ya"), lampirFoto, { lampirFoto = it })
        }

        if (digital) Kartu {
            IsianTeks("PRODUK", produk, { produk = it })
            SebarisTerbagi {
                IsianAngka("HARGA BELI", hargaBeli, { hargaBeli = it }, modifier = Modifier.weight(1f))
                IsianAngka("HARGA JUAL", hargaJual, { hargaJual = it }, modifier = Modifier.weight(1f))
            }
            IsianTeks("NO. HP", hp, { hp = it })
            IsianTeks("KETERANGAN", ket, { ket = it })
            Toggle("Belum Cetak Struk", listOf(false to "Tidak", true to "Ya"), pending, { pending = it })
        }

        if (!digital) Kartu {
            // Each edit of the amount refreshes an auto fee, for example when typing 100000 digit
            // by digit.
            IsianAngka("NOMINAL", nominal, {
                nominal = it
                if (biayaOto) biaya = biayaOtomatis(saldo, jenis, nominal)
            })
            IsianTeks("KETERANGAN", ket, { ket = it })
            IsianTeks("NO. HP", hp, { hp = it })
            SebarisTerbagi {
                IsianDate("TANGGAL", tgl, { tgl = it }, Modifier.weight(1f))
                IsianWaktu("JAM", jam, { jam = it }, Modifier.weight(1f))
            }
        }

        if (!digital) Kartu {
            if (info?.arah == "edc") Toggle("Biaya Dibayar", listOf("luar" to "Luar", "cash" to "Cash"), biayaJenis, { biayaJenis = it })
            // Choosing a tariff copies its fee into biaya and turns auto fee off. "Isi Manual"
            // only clears the label and keeps the current biaya.
            Dropdown("TARIF", tarifDipilih.ifEmpty { "Isi Manual" }) {
                saldo.tarif(jenis).forEach { t ->
                    DropdownMenuItem(
                        text = { Text(t.nama) },
                        onClick = { tarifDipilih = t.nama; biaya = t.biaya.toString(); biayaOto = false; it() }
                    )
                }
                DropdownMenuItem(text = { Text("Isi Manual") }, onClick = { tarifDipilih = ""; it() })
            }
            // Typing a fee by hand turns auto fee off and clears the chosen tariff label.
            IsianAngka("BIAYA", biaya, { biaya = it; biayaOto = false; tarifDipilih = "" })
            // The deduction field shows only when an EDC type goes to Cash.
            if (keCash) IsianAngka("POTONGAN", potongan, { potongan = it })
            Toggle("Belum Cetak Struk", listOf(false to "Tidak", true to "Ya"), pending, { pending = it })
        }

        // The button is disabled while a receipt is being read and shows loading while saving.
        TombolEmas(
            if (digital) "Simpan Penjualan" else "Cek & Simpan",
            onClick = { simpan() },
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            enabled = !membaca, loading = menyimpan
        )
        hasil?.let { h ->
            val warna = when (h.jenis) { "ok" -> Hijau; "mirip" -> Kuning; else -> Merah }
            Surface(
                color = warna.copy(alpha = 0.1f), shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().padding(12.dp)
            ) { Text(h.teks, color = warna, modifier = Modifier.padding(12.dp)) }
        }
        Spacer(Modifier.height(24.dp))
    }

    // An image from the phone-photo dialog goes through the same baca path as a gallery pick.
    if (fotoHp) DialogFotoHp(
        onDismiss = { fotoHp = false },
        onImage = { b -> baca(b) }
    )

    // ---- popup peringatan dup / mirip ----
    popup?.let { h ->
        val baris = h.teks.split("\n")
        // A duplicate can only be closed. A similar entry offers Simpan, which reruns simpan with
        // paksa so the check cannot reopen this popup.
        val dup = h.jenis == "dup"
        AlertDialog(
            onDismissRequest = { popup = null },
            title = {
                Text(baris.first(), color = if (dup) Merah else Kuning, fontWeight = FontWeight.Bold)
            },
            text = { Text(baris.drop(1).joinToString("\n"), fontSize = 15.sp) },
            confirmButton = {
                if (dup) TextButton(onClick = { popup = null }) { Text("Tutup") }
                else TextButton(onClick = {
                    popup = null
                    simpan(paksa = true)
                }) { Text("Simpan") }
            },
            dismissButton = {
                if (!dup) TextButton(onClick = { popup = null }) { Text("Batal") }
            }
        )
    }
}
