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

import androidx.compose.material3.TextButton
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
import com.priverex.cekstruk.data.AturPrinter
import com.priverex.cekstruk.data.Printer
import com.priverex.cekstruk.platform.ActivityResultContracts
import com.priverex.cekstruk.platform.LocalContext
import com.priverex.cekstruk.platform.Uri
import com.priverex.cekstruk.platform.rememberLauncherForActivityResult
import java.awt.image.BufferedImage
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import androidx.compose.material3.FilterChip
import com.priverex.cekstruk.data.REK_CASH
import com.priverex.cekstruk.platform.PesanSingkat
import com.priverex.cekstruk.platform.pilihGambar
import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Format
import com.priverex.cekstruk.data.Saldo
import com.priverex.cekstruk.ocr.Gambar
import com.priverex.cekstruk.ocr.StrukParser
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.FileProvider
import com.priverex.cekstruk.platform.Peluncur
import java.io.File
import androidx.compose.foundation.ScrollState
import com.priverex.cekstruk.data.CekBukti
import com.priverex.cekstruk.data.Jenis
import com.priverex.cekstruk.data.Trx
import com.priverex.cekstruk.platform.Toast
import com.priverex.cekstruk.platform.Intent

/** Tempel ditekan, tapi papan klip tidak berisi gambar. */
private const val PESAN_TANPA_GAMBAR = "Tidak ada gambar yang disalin. Salin (Ctrl+C) gambar struknya dulu, lalu tekan Tempel."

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
    var biayaOto by rememberSaveable { mutableStateOf(true) }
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
    val keCash = edcJenis && rekId == REK_CASH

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
                    DropdownMenuItem(text = { Text("Cash") }, onClick = { rekId = REK_CASH; it() })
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

/*
 * Supports a receipt-entry form through thin getters and setters over Compose state, an automatic
 * fee calculation, a form reset and an image-reading pipeline. prosesGambar starts a coroutine
 * that gets an image, reads its text, parses it with StrukParser and fills the form fields. It
 * then calls segarkanBiaya so the fee follows the new amount and type. biayaOtoState records
 * whether the current fee was filled in automatically, which lets automatic updates replace only
 * their own values. kosongkan resets every field and that flag together.
 */

fun readLampirFoto(lampirFotoState: MutableState<Boolean>): Boolean = lampirFotoState.value

fun setLampirFoto(lampirFotoState: MutableState<Boolean>, value: Boolean) { lampirFotoState.value = value }

private fun readFotoHp(fotoHpState: MutableState<Boolean>): Boolean = fotoHpState.value

fun setFotoHp(fotoHpState: MutableState<Boolean>, value: Boolean) { fotoHpState.value = value }

/** Hitung biaya otomatis dari saldo; hanya menimpa biaya yang kosong atau yang sebelumnya terisi otomatis. */
private fun segarkanBiaya(
    saldo: Saldo?,
    jenisState: MutableState<String>,
    nominalState: MutableState<String>,
    biayaOtoState: MutableState<Boolean>,
    biayaState: MutableState<String>,
    j: String = readJenis(jenisState),
    nom: String = readNominal(nominalState),
) {
    // v is null when there is no saldo or when biayaOtomatis gives no fee for this type and
    // amount.
    val v = saldo?.biayaOtomatis(j, Format.angka(nom))
    if (v == null) {
        // When no automatic fee applies, only a fee that was filled in automatically is cleared,
        // so a typed fee stays.
        if (readBiayaOto(biayaOtoState)) { setBiaya(biayaState, ""); setBiayaOto(biayaOtoState, false) }
        return
    }
    // For example, a typed fee of "2500" with the flag false is kept, but an earlier automatic fee
    // is replaced by v.
    if (readBiayaOto(biayaOtoState) || readBiaya(biayaState).isEmpty()) {
        setBiaya(biayaState, v.toString())
        setBiayaOto(biayaOtoState, true)
    }
}

private fun kosongkan(
    refState: MutableState<String>,
    tglState: MutableState<String>,
    jamState: MutableState<String>,
    nominalState: MutableState<String>,
    ketState: MutableState<String>,
    hpState: MutableState<String>,
    biayaState: MutableState<String>,
    biayaOtoState: MutableState<Boolean>,
    potonganState: MutableState<String>,
    fotoState: MutableState<BufferedImage?>,
    pesanOcrState: MutableState<String>,
    pendingState: MutableState<Boolean>,
    lampirFotoState: MutableState<Boolean>,
    produkState: MutableState<String>,
    hargaBeliState: MutableState<String>,
    hargaJualState: MutableState<String>,
) {
    setRef(refState, "")
    setTgl(tglState, "")
    setJam(jamState, "")
    setNominal(nominalState, "")
    setKet(ketState, "")
    setHp(hpState, "")
    setBiaya(biayaState, "")
    // Clearing the flag with the fee lets the next automatic calculation fill the empty fee.
    setBiayaOto(biayaOtoState, false)
    setPotongan(potonganState, "")
    setFoto(fotoState, null)
    setPesanOcr(pesanOcrState, "")
    setPending(pendingState, false)
    setLampirFoto(lampirFotoState, false)
    setProduk(produkState, "")
    setHargaBeli(hargaBeliState, "")
    setHargaJual(hargaJualState, "")
}

/** Ambil gambar struk, baca teksnya, lalu isi formulir dari hasil pembacaan. */
private fun prosesGambar(
    cakupan: CoroutineScope,
    membacaState: MutableState<Boolean>,
    pesanOcrState: MutableState<String>,
    hasilState: MutableState<HasilCek?>,
    fotoState: MutableState<BufferedImage?>,
    refState: MutableState<String>,
    tglState: MutableState<String>,
    jamState: MutableState<String>,
    nominalState: MutableState<String>,
    biayaState: MutableState<String>,
    biayaOtoState: MutableState<Boolean>,
    ketState: MutableState<String>,
    saldo: Saldo?,
    jenisState: MutableState<String>,
    ambil: suspend () -> BufferedImage,
) {
    // These are set before the launch, so the reading state and the cleared result show at once.
    setMembaca(membacaState, true); setPesanOcr(pesanOcrState, ""); setHasil(hasilState, null)
    cakupan.launch {
        try {
            val bmp = ambil()
            setFoto(fotoState, bmp)
            val teks = Gambar.bacaTeks(bmp)
            val h = StrukParser.baca(teks)
            var bedaRef = ""
            // A typed reference is never overwritten. It is compared after non-word characters are
            // removed and it is uppercased, so "ab-12 3" matches "AB123", and a mismatch only adds
            // a warning.
            h.ref?.let {
                if (readRef(refState).isBlank()) setRef(refState, it)
                else if (Regex("\\W").replace(readRef(refState), "").uppercase() != it)
                    bedaRef = "Nomor referensi di foto ($it) BERBEDA dengan yang diketik, periksa lagi. "
            }
            h.tanggal?.let { setTgl(tglState, it) }
            h.jam?.let { setJam(jamState, it) }
            // Leading zeros are dropped, so "0050000" becomes "50000".
            h.nominal?.let { setNominal(nominalState, it.trimStart('0')) }
            h.biayaAdmin?.let {
                // A fee read from the image counts as entered, so the flag is cleared and the
                // segarkanBiaya call below keeps it.
                setBiaya(biayaState, it.trimStart('0')); setBiayaOto(biayaOtoState, false)
            }
            h.nama?.let { setKet(ketState, it) }
            // This runs after the amount is set, because its default arguments read the updated
            // jenis and nominal state.
            segarkanBiaya(saldo, jenisState, nominalState, biayaOtoState, biayaState)
            // The missing-number hint appears only when the image had no reference and none was
            // typed.
            setPesanOcr(pesanOcrState, "Selesai dibaca. " + bedaRef + (if (h.ref == null && readRef(refState).isBlank()) "Nomor transaksi tidak terbaca, mohon isi manual. " else "") + "Periksa hasilnya, lalu tekan Cek & Simpan.")

            // Teks hasil OCR dikirim ke server sebagai log; kegagalannya diabaikan.
            try { Api.post("/api/ocrlog", JSONObject().put("teks", teks)) } catch (_: Exception) {}
        } catch (e: Exception) {
            // This covers failures in ambil, text reading or parsing, and fields filled before the
            // failure keep their values.
            setPesanOcr(pesanOcrState, "Foto tidak bisa dibaca: ${e.message}. Isi data manual.")
        } finally {
            // The reading flag is cleared on both success and failure.
            setMembaca(membacaState, false)
        }
    }
}

/*
 * Turns a receipt image from the clipboard, the camera or a picked file into a call to
 * prosesGambar, which gets the shared form states and a lambda yielding the image. The camera path
 * is split in two. bukaKamera stores a cache-file uri in uriKamera before launching, and
 * hasilKamera reads that state when the Boolean result arrives. A cancelled pick, a failed shot or
 * an empty clipboard stops before prosesGambar, so the form states stay unchanged apart from the
 * clipboard message.
 */

private fun prosesFoto(
    ctx: Context, cakupan: CoroutineScope, membaca: MutableState<Boolean>,
    pesanOcr: MutableState<String>, hasil: MutableState<HasilCek?>, foto: MutableState<BufferedImage?>,
    ref: MutableState<String>, tgl: MutableState<String>, jam: MutableState<String>,
    nominal: MutableState<String>, biaya: MutableState<String>, biayaOto: MutableState<Boolean>,
    ket: MutableState<String>, saldo: Saldo?, jenis: MutableState<String>, uri: Uri
) {
    // The image is passed as a lambda, so opening the uri through Gambar.buka is left to
    // prosesGambar rather than done here.
    prosesGambar(cakupan, membaca, pesanOcr, hasil, foto, ref, tgl, jam, nominal, biaya, biayaOto, ket, saldo, jenis) { Gambar.buka(ctx, uri) }
}

/** Ambil gambar dari clipboard lalu proses; kalau tidak ada gambar, tampilkan pesan. */
private fun tempelFoto(
    pesanOcr: MutableState<String>,
    cakupan: CoroutineScope, membaca: MutableState<Boolean>,
    hasil: MutableState<HasilCek?>, foto: MutableState<BufferedImage?>,
    ref: MutableState<String>, tgl: MutableState<String>, jam: MutableState<String>,
    nominal: MutableState<String>, biaya: MutableState<String>, biayaOto: MutableState<Boolean>,
    ket: MutableState<String>, saldo: Saldo?, jenis: MutableState<String>
) {
    // The clipboard is read here, before prosesGambar, so a missing image can be reported without
    // starting processing.
    val g = Gambar.dariPapanKlip()
    if (g == null) {
        pesanOcr.value = PESAN_TANPA_GAMBAR
        return
    }
    // The lambda only returns the image already read, unlike prosesFoto, where the lambda does the
    // loading.
    prosesGambar(cakupan, membaca, pesanOcr, hasil, foto, ref, tgl, jam, nominal, biaya, biayaOto, ket, saldo, jenis) { g }
}

/** Hasil kamera: kalau foto berhasil diambil, proses gambar di uri yang disiapkan sebelumnya. */
private fun hasilKamera(
    uriKamera: MutableState<Uri?>, ctx: Context, cakupan: CoroutineScope, membaca: MutableState<Boolean>,
    pesanOcr: MutableState<String>, hasil: MutableState<HasilCek?>, foto: MutableState<BufferedImage?>,
    ref: MutableState<String>, tgl: MutableState<String>, jam: MutableState<String>,
    nominal: MutableState<String>, biaya: MutableState<String>, biayaOto: MutableState<Boolean>,
    ket: MutableState<String>, saldo: Saldo?, jenis: MutableState<String>, ok: Boolean
) {
    if (ok) {
        // The uri comes from bukaKamera; if it is null, a successful result is still ignored.
        uriKamera.value?.let {
            prosesFoto(ctx, cakupan, membaca, pesanOcr, hasil, foto, ref, tgl, jam, nominal, biaya, biayaOto, ket, saldo, jenis, it)
        }
    }
}

/** Hasil pemilih gambar: proses gambar yang dipilih, abaikan kalau dibatalkan. */
private fun hasilGaleri(
    ctx: Context, cakupan: CoroutineScope, membaca: MutableState<Boolean>,
    pesanOcr: MutableState<String>, hasil: MutableState<HasilCek?>, foto: MutableState<BufferedImage?>,
    ref: MutableState<String>, tgl: MutableState<String>, jam: MutableState<String>,
    nominal: MutableState<String>, biaya: MutableState<String>, biayaOto: MutableState<Boolean>,
    ket: MutableState<String>, saldo: Saldo?, jenis: MutableState<String>, uri: Uri?
) {
    // A null uri means the picker was cancelled, so nothing is processed.
    uri?.let {
        prosesFoto(ctx, cakupan, membaca, pesanOcr, hasil, foto, ref, tgl, jam, nominal, biaya, biayaOto, ket, saldo, jenis, it)
    }
}

/** Siapkan file foto di cache, simpan uri-nya, lalu buka kamera untuk mengisinya. */
private fun bukaKamera(ctx: Context, kamera: Peluncur<Uri, Boolean>, uriKamera: MutableState<Uri?>) {
    val dir = File(ctx.cacheDir, "foto").apply { mkdirs() }
    // The millisecond timestamp gives each shot its own name, so a new photo normally does not
    // reuse an earlier file.
    val f = File(dir, "struk-" + System.currentTimeMillis() + ".jpg")
    val u = FileProvider.getUriForFile(ctx, ctx.packageName + ".foto", f)
    // The uri is stored before launching because the camera result carries only a Boolean, and
    // hasilKamera needs this state to find the photo.
    uriKamera.value = u
    kamera.launch(u)
}

/*
 * Validates a transaction form held in Compose mutable states, checks earlier records for
 * duplicates, and posts a new record to the server. Checks that fail show a toast and return
 * before anything is launched. Once they pass, a coroutine loads transactions, sorts matches into
 * strong and weak reasons, and either stops with a duplicate banner or builds the JSON record and
 * posts it. On success it parses the reply, writes the result banner, clears the form and
 * refreshes data. The same states are read before the coroutine and read and written inside it.
 */

// Memeriksa isian, mencari duplikat di catatan sebelumnya, lalu menyimpan transaksi baru.
private fun simpan(
    saldo: Saldo?, info: Jenis?, ctx: Context,
    digital: Boolean, pakaiFoto: Boolean, keCash: Boolean, cakupan: CoroutineScope,
    rekId: MutableState<String>, sendiri: MutableState<Boolean>, jenis: MutableState<String>,
    jalur: MutableState<String>, tgl: MutableState<String>, jam: MutableState<String>,
    ref: MutableState<String>, hargaBeli: MutableState<String>, hargaJual: MutableState<String>,
    produk: MutableState<String>, nominal: MutableState<String>, foto: MutableState<BufferedImage?>,
    biayaJenis: MutableState<String>,
    menyimpan: MutableState<Boolean>, hasil: MutableState<HasilCek?>, gulir: ScrollState?, popup: MutableState<HasilCek?>,
    ket: MutableState<String>, hp: MutableState<String>, pending: MutableState<Boolean>,
    biaya: MutableState<String>, potongan: MutableState<String>, biayaOto: MutableState<Boolean>,
    pesanOcr: MutableState<String>, lampirFoto: MutableState<Boolean>,
    paksa: Boolean) {
    // With no balance the function returns silently, without a toast.
    if (saldo == null) return
    val j = info ?: run { Toast.makeText(ctx, "Pilih dulu jenis transaksinya.", Toast.LENGTH_SHORT).show(); return }
    if (rekId.value.isEmpty()) { Toast.makeText(ctx, "Pilih dulu rekening penampungnya.", Toast.LENGTH_SHORT).show(); return }

    // Date and time are filled with today and now for transactions that are not own-account and
    // are not cash withdrawals, or are withdrawals via edc; a non-EDC withdrawal keeps blank
    // fields. The form states themselves are changed, so the user sees the filled values.
    if (!sendiri.value && (jenis.value != "tarik" || jalur.value == "edc") && tgl.value.isEmpty()) tgl.value = Format.tglHariIni()
    if (!sendiri.value && (jenis.value != "tarik" || jalur.value == "edc") && jam.value.isEmpty()) jam.value = Format.jamSekarang()

    // \W strips every non-word character, so "ab-12 34" becomes "AB1234". This normalized form is
    // both stored and compared against r.ref.
    val refN = ref.value.replace(Regex("\\W"), "").uppercase()
    // Dashes become slashes, so dates typed either way match stored r.tgl.
    val tglN = tgl.value.trim().replace('-', '/')
    // Only digits are kept, so "Rp 10.500" gives 10500. No digits, or a number too large for Long,
    // gives 0, which the digital checks reject.
    val beliN = hargaBeli.value.filter { it.isDigit() }.toLongOrNull() ?: 0L
    val jualN = hargaJual.value.filter { it.isDigit() }.toLongOrNull() ?: 0L
    if (digital) {
        // Digital: produk + harga beli & jual wajib.
        if (produk.value.isBlank()) { Toast.makeText(ctx, "Isi nama produknya dulu (mis. Telkomsel 10rb).", Toast.LENGTH_SHORT).show(); return }
        if (beliN <= 0 || jualN <= 0) { Toast.makeText(ctx, "Isi harga beli dan harga jualnya.", Toast.LENGTH_SHORT).show(); return }
        if (jualN < beliN) { Toast.makeText(ctx, "Harga jual lebih kecil dari harga beli. Periksa lagi.", Toast.LENGTH_LONG).show(); return }
    }
    // For digital sales the nominal is the buy price. Otherwise it is the digits of the nominal
    // field, e.g. "1.000.000" gives "1000000". It stays a string because duplicates are matched
    // with r.nom.toString().
    val nom = if (digital) beliN.toString() else nominal.value.filter { it.isDigit() }
    if (nom.isEmpty()) { Toast.makeText(ctx, "Isi nominalnya dulu.", Toast.LENGTH_SHORT).show(); return }
    // Tarik Tunai wajib punya bukti nyata (foto struk fisik atau Ref) sebagai pembanding duplikat.
    if (pakaiFoto && refN.isEmpty() && foto.value == null) {
        Toast.makeText(ctx, "Tarik Tunai butuh bukti: foto struknya atau isi nomor referensinya.", Toast.LENGTH_LONG).show()
        return
    }
    // Incoming transactions and transfers to cash always use fee type "luar"; only other cases
    // take the user's choice.
    val bj = if (j.arah == "masuk" || keCash) "luar" else biayaJenis.value

    // The old banner is cleared first. The saving flag stays true until the finally block resets
    // it.
    menyimpan.value = true; hasil.value = null
    cakupan.launch {
        try {
            // A picture hash exists only for non-own-account entries with a photo; otherwise it is
            // null and is stored as JSON null.
            val hash = if (!sendiri.value) foto.value?.let { Gambar.dHash(it) } else null

            // Stays true unless a strong or weak duplicate reason is found.
            var lanjut = true
            // Transaksi digital, rekening sendiri, dan simpan paksa tidak memeriksa duplikat.
            if (!sendiri.value && !paksa && !digital) {
                Data.muatTrx()
                // Linked sets keep insertion order and drop repeats, so each reason appears once
                // even if many records match. pertama is the first matching record of any kind,
                // shown as the original entry.
                val kuat = linkedSetOf<String>(); var pertama: Trx? = null
                val lemah = linkedSetOf<String>()
                for (r in Data.trx) {
                    // Cancelled records never count as duplicates.
                    if (r.status == "batal") continue
                    // A matching ref is strong proof; continue skips the weak checks for that
                    // record.
                    if (refN.isNotEmpty() && r.ref == refN) {
                        kuat += "Nomor transaksi sama"
                        if (pertama == null) pertama = r
                        continue
                    }
                    // Gambar mirip (dHash): hanya bukti lemah, dan hanya bila salah satu ref kosong.
                    if (hash != null && r.hash.isNotEmpty() && Gambar.hamming(hash, r.hash) <= CekBukti.HAMMING_MAX &&
                        (refN.isEmpty() || r.ref.isEmpty())) {
                        lemah += "Gambar mirip (nomor transaksi tidak terbaca)"
                        if (pertama == null) pertama = r
                    }
                    // Fallback lemah: tgl+jam+nom sama.
                    if (tglN.isNotEmpty() && jam.value.isNotEmpty() && r.tgl == tglN && r.jam == jam.value && r.nom.toString() == nom) {
                        lemah += "Tanggal, jam & nominal sama"
                        if (pertama == null) pertama = r
                    }
                }
                // Bukti lintas-toko: apakah bukti ini sudah dipakai untuk BAYAR di TOKO mana.
                // Gagal memuat penjualan tidak menghentikan pemeriksaan.
                try { Data.muatPenjualan() } catch (_: Exception) { }
                // A shop hit goes into the strong or weak set depending on tk.kuat.
                CekBukti.cariToko(refN, hash)?.let { tk ->
                    val teks = "Sudah dipakai untuk pembayaran di TOKO - ${tk.asal}"
                    if (tk.kuat) kuat.add("${tk.alasan}. $teks") else lemah.add("${tk.alasan}. $teks")
                }
                // Any strong reason blocks saving, and the message lists weak reasons too. Weak
                // reasons alone also block, with a "mirip" result. Saving after that needs paksa.
                if (kuat.isNotEmpty()) {
                    val alasan = (kuat + lemah).joinToString(", ")
                    val awal = pertama?.let { "\nPertama dicatat: ${it.waktu} oleh ${it.namaPengirim}" } ?: ""
                    hasil.value = HasilCek("dup", "DUPLIKAT!\nSudah pernah dicatat. Cash untuk transaksi ini kemungkinan sudah dicairkan.\nAlasan: $alasan$awal")
                    popup.value = hasil.value
                    lanjut = false
                } else if (lemah.isNotEmpty()) {
                    hasil.value = HasilCek("mirip", "KEMUNGKINAN DUPLIKAT\nAlasan: ${lemah.joinToString(", ")}\nPastikan dulu sebelum mencairkan. Tidak disimpan otomatis.")
                    popup.value = hasil.value
                    lanjut = false
                }
            }

            if (lanjut) {
                // An image is sent only for non-own-account, non-digital entries with a photo;
                // otherwise it is an empty string.
                val img = if (!sendiri.value && !digital) (foto.value?.let { Gambar.jpegBase64(it) } ?: "") else ""
                val rec = JSONObject()
                    .put("ref", refN)
                    .put("hash", hash ?: JSONObject.NULL)
                    .put("tgl", tglN).put("jam", jam.value.trim()).put("nom", nom)
                    .put("jenis", jenis.value)
                    .put("jalur", if (jenis.value == "tarik" && !sendiri.value) jalur.value else "")
                    .put("rek", rekId.value)
                    .put("ket", ket.value.trim()).put("hp", hp.value.filter { it.isDigit() || it == '+' })
                    .put("status", if (pending.value) "pending" else "")
                    .put("pihak", if (sendiri.value) "sendiri" else "")
                    .put("biayaAdmin", biaya.value)
                    // Jenis biaya hanya dikirim bila biaya admin diisi.
                    .put("biayaJenis", if (biaya.value.isNotEmpty()) bj else "")
                    // Potongan tidak berlaku untuk transaksi ke cash.
                    .put("potongan", if (keCash) "" else potongan.value)
                    .put("img", img)

                // put replaces earlier keys. For example, buy 10000 and sell 12000 give biayaAdmin
                // "2000", with no discount and party.
                if (digital) {
                    // Transaksi digital: biaya admin = untung (jual - beli), tanpa potongan.
                    rec.put("produk", produk.value.trim())
                       .put("hargaBeli", beliN.toString())
                       .put("hargaJual", jualN.toString())
                       .put("biayaAdmin", (jualN - beliN).toString())
                       .put("biayaJenis", "luar")
                       .put("potongan", "")
                       .put("pihak", "")
                }
                // If the post or parsing throws, the catch shows the failure banner and the form
                // is not cleared.
                val resp = Api.post("/api/trx", rec)
                val t = Trx.dari(resp)
                // For example, a name "Tarik Tunai" sent via edc becomes "TARIK TUNAI VIA EDC".
                val label = j.nama.uppercase() + (if (jenis.value == "tarik" && !sendiri.value && jalur.value == "edc") " VIA EDC" else "")
                val ringkas = if (digital) {
                    "TERJUAL\n${t.produk.ifEmpty { "Produk digital" }} ${Format.rp(t.hargaJual)}. " +
                        "Untung ${Format.rp(t.untung)}.\nSaldo deposit berkurang ${Format.rp(t.hargaBeli)}, " +
                        "uang cash bertambah ${Format.rp(t.hargaJual)}."
                } else if (sendiri.value) "TERCATAT\n$label rekening sendiri. Saldo rekening & uang cash sudah menyesuaikan."
                else "BARU\nDicatat sebagai $label. Transaksi ini belum pernah dicatat sebelumnya."
                hasil.value = HasilCek("ok", ringkas, t)
                // Cetak otomatis (pengaturan Printer Struk); gagal cetak tidak membatalkan simpan.
                if (AturPrinter(ctx).otomatis) try { Printer.cetak(ctx, t) } catch (e: Exception) {
                    Toast.makeText(ctx, "Tersimpan, tapi gagal cetak: ${e.message ?: ""}", Toast.LENGTH_LONG).show()
                }
                // Bersihkan setelah tersimpan agar siap transaksi berikutnya.
                kosongkan(ref, tgl, jam, nominal, ket, hp, biaya, biayaOto, potongan, foto, pesanOcr, pending, lampirFoto, produk, hargaBeli, hargaJual)
                // Auto-refresh (best-effort): pencatatan SUDAH sukses; gagal refresh
                // bukan berarti gagal simpan -> abaikan, jangan timpakan banner "GAGAL".
                try { Data.muatTrx(); Data.muatSaldo() } catch (_: Exception) { }
            }
        } catch (e: Exception) {
            // The exception message, if any, is appended after the fixed text.
            hasil.value = HasilCek("gagal", "GAGAL MENYIMPAN. Transaksi belum tersimpan.\n${e.message ?: ""}")
        } finally {
            menyimpan.value = false
            // Runs after every attempt, including duplicates and failures, scrolling to the
            // maximum offset.
            gulir?.animateScrollTo(gulir.maxValue)
        }
    }
}


// Callback for a picked image: hands the bitmap to the image-processing step
// (prosesGambar) as a suspending source that yields it.
private fun layarCatatGambar(
    prosesGambar: (suspend () -> BufferedImage) -> Unit
): (BufferedImage) -> Unit = { bmp ->
    prosesGambar { bmp }
}

/*
 * A check result holding a kind, its text and an optional transaction that defaults to null.
 */

internal data class HasilCek(val jenis: String, val teks: String, val trx: Trx? = null)

/*
 * Builds a WhatsApp receipt for a transaction and opens it through a wa.me link, and offers paired
 * get/set helpers over the MutableState holders of the transaction-entry screen. kirimNotaWA reads
 * the business name and saldo settings from Data and builds the lines differently for digital and
 * other transactions. It then joins them with newlines, URL-encodes the text and starts an
 * activity, showing a toast if that throws. The helpers keep no state of their own: each reads or
 * writes the .value of the holder passed in, so the caller owns every field and must pass the same
 * holder to both the getter and the setter.
 */

// ====== Kirim nota lewat WhatsApp ======
fun kirimNotaWA(ctx: Context, r: Trx) {
    // Data.saldo may be null; then info is null, the type falls back to the raw r.jenis code, and
    // the total-payment line is never added.
    val saldo = Data.saldo
    val info = saldo?.jenis(r.jenis)
    val nama = Data.namaUsaha
    val baris = mutableListOf<String>()
    // Surrounding asterisks make the business name bold in WhatsApp.
    baris += "*$nama*"
    baris += "Bukti transaksi"
    // Empty entries become blank lines once the list is joined with "\n", separating header, body
    // and footer.
    baris += ""
    if (r.digital) {
        // ifEmpty substitutes a generic label when the product name is blank, so the line is never
        // left as a bare "Produk: ".
        baris += "Produk: ${r.produk.ifEmpty { "Produk digital" }}"
        if (r.ket.isNotEmpty()) baris += "Tujuan: ${r.ket}"
        baris += "Harga: ${Format.rp(r.hargaJual)}"
    } else {
        // labelJalur is appended directly after the type name with no separator added here.
        baris += "Jenis: ${saldo?.namaJenis(r.jenis) ?: r.jenis}${r.labelJalur}"
        if (r.ket.isNotEmpty()) baris += "Nama: ${r.ket}"
        baris += "Nominal: ${Format.rp(r.nom)}"
        // The admin fee line appears only for a strictly positive fee; zero or negative values are
        // omitted.
        if (r.biayaAdmin > 0) baris += "Biaya admin: ${Format.rp(r.biayaAdmin)}"
        // A total is shown only when the type's arah is "masuk" and a fee exists; e.g. nom 100000
        // with biayaAdmin 2500 gives Format.rp(102500). Other directions list nominal and fee
        // without a sum.
        if (info?.arah == "masuk" && r.biayaAdmin > 0) baris += "Total bayar: ${Format.rp(r.nom + r.biayaAdmin)}"
    }
    // Reference number is shared by both branches and printed only when non-empty.
    if (r.ref.isNotEmpty()) baris += "No. Ref: ${r.ref}"
    baris += "Waktu: ${r.waktuTampil}"
    baris += ""
    baris += "Terima kasih sudah bertransaksi di $nama."
    val teks = baris.joinToString("\n")
    // The message holds newlines, spaces and asterisks, so it must be encoded before going into
    // the query; the phone number from r.hp goes into the path after Format.nomorWA.
    val url = "https://wa.me/${Format.nomorWA(r.hp)}?text=${Uri.encode(teks)}"
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        Toast.makeText(ctx, "WhatsApp tidak ditemukan", Toast.LENGTH_SHORT).show()
    }
}

// ====== Layar Catat Transaksi ======
private fun readJenis(jenisState: MutableState<String>): String = jenisState.value

/**
 * Writing .value of a Compose MutableState notifies composables that read it, which is what makes
 * these setters refresh the screen.
 */
private fun setJenis(jenisState: MutableState<String>, value: String) { jenisState.value = value }

private fun readRekId(rekIdState: MutableState<String>): String = rekIdState.value

private fun setRekId(rekIdState: MutableState<String>, value: String) { rekIdState.value = value }

private fun readSendiri(sendiriState: MutableState<Boolean>): Boolean = sendiriState.value

private fun setSendiri(sendiriState: MutableState<Boolean>, value: Boolean) { sendiriState.value = value }

private fun readPending(pendingState: MutableState<Boolean>): Boolean = pendingState.value

private fun setPending(pendingState: MutableState<Boolean>, value: Boolean) { pendingState.value = value }

private fun readRef(refState: MutableState<String>): String = refState.value

private fun setRef(refState: MutableState<String>, value: String) { refState.value = value }

private fun readTgl(tglState: MutableState<String>): String = tglState.value

private fun setTgl(tglState: MutableState<String>, value: String) { tglState.value = value }

private fun readJam(jamState: MutableState<String>): String = jamState.value

private fun setJam(jamState: MutableState<String>, value: String) { jamState.value = value }

private fun readNominal(nominalState: MutableState<String>): String = nominalState.value

private fun setNominal(nominalState: MutableState<String>, value: String) { nominalState.value = value }

private fun readKet(ketState: MutableState<String>): String = ketState.value

private fun setKet(ketState: MutableState<String>, value: String) { ketState.value = value }

private fun readHp(hpState: MutableState<String>): String = hpState.value

private fun setHp(hpState: MutableState<String>, value: String) { hpState.value = value }

private fun readBiaya(biayaState: MutableState<String>): String = biayaState.value

private fun setBiaya(biayaState: MutableState<String>, value: String) { biayaState.value = value }

/**
 * Boolean holders such as this one follow the same read/write pattern as the String fields.
 */
private fun readBiayaOto(biayaOtoState: MutableState<Boolean>): Boolean = biayaOtoState.value

private fun setBiayaOto(biayaOtoState: MutableState<Boolean>, value: Boolean) { biayaOtoState.value = value }

private fun readBiayaJenis(biayaJenisState: MutableState<String>): String = biayaJenisState.value

private fun setBiayaJenis(biayaJenisState: MutableState<String>, value: String) { biayaJenisState.value = value }

private fun readTarifDipilih(tarifDipilihState: MutableState<String>): String = tarifDipilihState.value

private fun setTarifDipilih(tarifDipilihState: MutableState<String>, value: String) { tarifDipilihState.value = value }

private fun readProduk(produkState: MutableState<String>): String = produkState.value

private fun setProduk(produkState: MutableState<String>, value: String) { produkState.value = value }

private fun readHargaBeli(hargaBeliState: MutableState<String>): String = hargaBeliState.value

private fun setHargaBeli(hargaBeliState: MutableState<String>, value: String) { hargaBeliState.value = value }

private fun readHargaJual(hargaJualState: MutableState<String>): String = hargaJualState.value

private fun setHargaJual(hargaJualState: MutableState<String>, value: String) { hargaJualState.value = value }

private fun readJalur(jalurState: MutableState<String>): String = jalurState.value

private fun setJalur(jalurState: MutableState<String>, value: String) { jalurState.value = value }

private fun readPotongan(potonganState: MutableState<String>): String = potonganState.value

private fun setPotongan(potonganState: MutableState<String>, value: String) { potonganState.value = value }

/**
 * The image holder is nullable; null means no image is held and the getter then returns null.
 */
private fun readFoto(fotoState: MutableState<BufferedImage?>): BufferedImage? = fotoState.value

private fun setFoto(fotoState: MutableState<BufferedImage?>, foto: BufferedImage?) { fotoState.value = foto }

private fun readMembaca(membacaState: MutableState<Boolean>): Boolean = membacaState.value

private fun setMembaca(membacaState: MutableState<Boolean>, value: Boolean) { membacaState.value = value }

private fun readPesanOcr(pesanOcrState: MutableState<String>): String = pesanOcrState.value

private fun setPesanOcr(pesanOcrState: MutableState<String>, value: String) { pesanOcrState.value = value }

private fun readMenyimpan(menyimpanState: MutableState<Boolean>): Boolean = menyimpanState.value

private fun setMenyimpan(menyimpanState: MutableState<Boolean>, value: Boolean) { menyimpanState.value = value }

// state hasil cek dan popup untuk layar catat
private fun readHasil(hasilState: MutableState<HasilCek?>): HasilCek? = hasilState.value

/**
 * Passing null clears the stored HasilCek; hasil and popup use separate holders, so setting one
 * leaves the other unchanged.
 */
private fun setHasil(hasilState: MutableState<HasilCek?>, hasil: HasilCek?) { hasilState.value = hasil }

private fun readPopup(popupState: MutableState<HasilCek?>): HasilCek? = popupState.value

/**
 * The popup holder stores its own HasilCek reference, and writing null here does not affect the
 * result stored through setHasil.
 */
private fun setPopup(popupState: MutableState<HasilCek?>, hasil: HasilCek?) { popupState.value = hasil }

// ====== Sambungan LayarCatat ke logika di atas ======

/** Isian yang terbaca dari foto struk; null = tidak terbaca. */
internal class StrukTerbaca(val ref: String?, val tgl: String?, val jam: String?, val nominal: String?, val ket: String?, val biaya: String?)

/** Baca foto lewat prosesGambar, lalu kembalikan isian yang terbaca (null bila tak ada satu pun). */
internal suspend fun bacaStruk(img: BufferedImage): StrukTerbaca? {
    val isi = List(6) { mutableStateOf("") }
    val (ref, tgl, jam, nominal, ket) = isi
    val biaya = isi[5]
    coroutineScope {
        prosesGambar(this, mutableStateOf(false), mutableStateOf(""), mutableStateOf(null), mutableStateOf(null),
            ref, tgl, jam, nominal, biaya, mutableStateOf(false), ket, null, mutableStateOf("")) { img }
    }
    if (isi.all { it.value.isEmpty() }) return null
    return StrukTerbaca(ref.value.ifEmpty { null }, tgl.value.ifEmpty { null }, jam.value.ifEmpty { null },
        nominal.value.ifEmpty { null }, ket.value.ifEmpty { null }, biaya.value.ifEmpty { null })
}

/** Biaya admin otomatis sebagai teks ("" bila tidak berlaku), lewat segarkanBiaya. */
private fun biayaOtomatis(saldo: Saldo, jenis: String, nominal: String): String {
    val biaya = mutableStateOf("")
    segarkanBiaya(saldo, mutableStateOf(jenis), mutableStateOf(nominal), mutableStateOf(true), biaya)
    return biaya.value
}

/** Foto dari berkas; null bila tidak bisa dibuka. */
private fun bacaGambar(ctx: Context, uri: Uri): BufferedImage? =
    try { runBlocking { Gambar.buka(ctx, uri) } } catch (e: Exception) { null }

/** Periksa & simpan lewat simpan() di atas, lalu kembalikan hasilnya. */
internal suspend fun cekSimpan(
    saldo: Saldo, info: Jenis?, ctx: Context, rekId: String, sendiri: Boolean, jenis: String, jalur: String,
    tgl: String, jam: String, ref: String, nominal: String, biaya: String, biayaOto: Boolean, biayaJenis: String,
    keCash: Boolean, potongan: String, ket: String, hp: String, pending: Boolean, digital: Boolean, produk: String,
    hargaBeli: String, hargaJual: String, foto: BufferedImage?, paksa: Boolean,
): HasilCek {
    val hasil = mutableStateOf<HasilCek?>(null)
    val pakaiFoto = !sendiri && jenis == "tarik" && jalur == "transfer"
    coroutineScope {
        simpan(saldo, info, ctx, digital, pakaiFoto, keCash, this, mutableStateOf(rekId), mutableStateOf(sendiri),
            mutableStateOf(jenis), mutableStateOf(jalur), mutableStateOf(tgl), mutableStateOf(jam), mutableStateOf(ref),
            mutableStateOf(hargaBeli), mutableStateOf(hargaJual), mutableStateOf(produk), mutableStateOf(nominal),
            mutableStateOf(foto), mutableStateOf(biayaJenis), mutableStateOf(false), hasil, null, mutableStateOf(null),
            mutableStateOf(ket), mutableStateOf(hp), mutableStateOf(pending), mutableStateOf(biaya),
            mutableStateOf(potongan), mutableStateOf(biayaOto), mutableStateOf(""), mutableStateOf(false), paksa)
    }
    // Isian yang ditolak sebelum dikirim sudah tampil sebagai pesan singkat.
    return hasil.value ?: HasilCek("gagal", "Belum tersimpan. ${PesanSingkat.teks}")
}

/** Foto struk dari HP: kirim ke komputer, salin lalu Tempel, atau pilih berkasnya. */
@Composable
private fun DialogFotoHp(onDismiss: () -> Unit, onImage: (BufferedImage) -> Unit) {
    val ctx = LocalContext.current
    var pesan by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Foto struk pakai HP") },
        text = {
            Text("Kirim foto struk dari HP ke komputer ini (mis. lewat WhatsApp Web), salin gambarnya (Ctrl+C) lalu tekan Tempel, " +
                "atau simpan fotonya lalu tekan Pilih Berkas." + if (pesan.isEmpty()) "" else "\n\n$pesan")
        },
        confirmButton = {
            TextButton(onClick = {
                val g = Gambar.dariPapanKlip()
                if (g == null) pesan = PESAN_TANPA_GAMBAR
                else { onDismiss(); onImage(g) }
            }) { Text("Tempel") }
        },
        dismissButton = {
            TextButton(onClick = {
                pilihGambar()?.let { bacaGambar(ctx, Uri.fromFile(it)) }?.let { onDismiss(); onImage(it) }
            }) { Text("Pilih Berkas") }
            TextButton(onClick = onDismiss) { Text("Batal") }
        },
    )
}

/** Chip jenis transaksi untuk LayarCatatKartu; biaya otomatis ikut jenis yang dipilih. */
@Composable
internal fun LayarCatatOpsi(
    saldo: Saldo, jenis: MutableState<String>, sendiri: MutableState<Boolean>, rekId: MutableState<String>,
    nominal: MutableState<String>, biayaOto: MutableState<Boolean>, biaya: MutableState<String>,
) {
    saldo.semuaJenis.forEach { j ->
        FilterChip(jenis.value == j.id, {
            setJenis(jenis, j.id)
            if (j.id == "digital") setSendiri(sendiri, false)
            if (j.arah != "edc" && readRekId(rekId) == REK_CASH) setRekId(rekId, "")
            segarkanBiaya(saldo, jenis, nominal, biayaOto, biaya)
        }, label = { Text(j.nama) })
    }
}
