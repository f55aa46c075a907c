/*
 * Builds a WhatsApp receipt for a transaction and opens it through a wa.me link, and offers paired
 * get/set helpers over the MutableState holders of the transaction-entry screen. kirimNotaWA reads
 * the business name and saldo settings from Data and builds the lines differently for digital and
 * other transactions. It then joins them with newlines, URL-encodes the text and starts an
 * activity, showing a toast if that throws. The helpers keep no state of their own: each reads or
 * writes the .value of the holder passed in, so the caller owns every field and must pass the same
 * holder to both the getter and the setter.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Format
import com.priverex.cekstruk.data.Trx
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.Intent
import com.priverex.cekstruk.platform.Toast
import com.priverex.cekstruk.platform.Uri
import java.awt.image.BufferedImage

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
        ctx.startActivity(Intent("view", Uri.parse(url)))
    } catch (e: Exception) {
        Toast.makeText(ctx, "WhatsApp tidak ditemukan", 0).show()
    }
}

// ====== Layar Catat Transaksi ======
private fun layarCatatGetJenis(jenisDelegate: MutableState<String>): String = jenisDelegate.value

/**
 * Writing .value of a Compose MutableState notifies composables that read it, which is what makes
 * these setters refresh the screen.
 */
private fun layarCatatSetJenis(jenisDelegate: MutableState<String>, value: String) { jenisDelegate.value = value }

private fun layarCatatGetRekId(rekIdDelegate: MutableState<String>): String = rekIdDelegate.value

private fun layarCatatSetRekId(rekIdDelegate: MutableState<String>, value: String) { rekIdDelegate.value = value }

private fun layarCatatGetSendiri(sendiriDelegate: MutableState<Boolean>): Boolean = sendiriDelegate.value

private fun layarCatatSetSendiri(sendiriDelegate: MutableState<Boolean>, value: Boolean) { sendiriDelegate.value = value }

private fun layarCatatGetPending(pendingDelegate: MutableState<Boolean>): Boolean = pendingDelegate.value

private fun layarCatatSetPending(pendingDelegate: MutableState<Boolean>, value: Boolean) { pendingDelegate.value = value }

private fun layarCatatGetRef(refDelegate: MutableState<String>): String = refDelegate.value

private fun layarCatatSetRef(refDelegate: MutableState<String>, value: String) { refDelegate.value = value }

private fun layarCatatGetTgl(tglDelegate: MutableState<String>): String = tglDelegate.value

private fun layarCatatSetTgl(tglDelegate: MutableState<String>, value: String) { tglDelegate.value = value }

private fun layarCatatGetJam(jamDelegate: MutableState<String>): String = jamDelegate.value

private fun layarCatatSetJam(jamDelegate: MutableState<String>, value: String) { jamDelegate.value = value }

private fun layarCatatGetNominal(nominalDelegate: MutableState<String>): String = nominalDelegate.value

private fun layarCatatSetNominal(nominalDelegate: MutableState<String>, value: String) { nominalDelegate.value = value }

private fun layarCatatGetKet(ketDelegate: MutableState<String>): String = ketDelegate.value

private fun layarCatatSetKet(ketDelegate: MutableState<String>, value: String) { ketDelegate.value = value }

private fun layarCatatGetHp(hpDelegate: MutableState<String>): String = hpDelegate.value

private fun layarCatatSetHp(hpDelegate: MutableState<String>, value: String) { hpDelegate.value = value }

private fun layarCatatGetBiaya(biayaDelegate: MutableState<String>): String = biayaDelegate.value

private fun layarCatatSetBiaya(biayaDelegate: MutableState<String>, value: String) { biayaDelegate.value = value }

/**
 * Boolean holders such as this one follow the same read/write pattern as the String fields.
 */
private fun layarCatatGetBiayaOto(biayaOtoDelegate: MutableState<Boolean>): Boolean = biayaOtoDelegate.value

private fun layarCatatSetBiayaOto(biayaOtoDelegate: MutableState<Boolean>, value: Boolean) { biayaOtoDelegate.value = value }

private fun layarCatatGetBiayaJenis(biayaJenisDelegate: MutableState<String>): String = biayaJenisDelegate.value

private fun layarCatatSetBiayaJenis(biayaJenisDelegate: MutableState<String>, value: String) { biayaJenisDelegate.value = value }

private fun layarCatatGetTarifDipilih(tarifDipilihDelegate: MutableState<String>): String = tarifDipilihDelegate.value

private fun layarCatatSetTarifDipilih(tarifDipilihDelegate: MutableState<String>, value: String) { tarifDipilihDelegate.value = value }

private fun layarCatatGetProduk(produkDelegate: MutableState<String>): String = produkDelegate.value

private fun layarCatatSetProduk(produkDelegate: MutableState<String>, value: String) { produkDelegate.value = value }

private fun layarCatatGetHargaBeli(hargaBeliDelegate: MutableState<String>): String = hargaBeliDelegate.value

private fun layarCatatSetHargaBeli(hargaBeliDelegate: MutableState<String>, value: String) { hargaBeliDelegate.value = value }

private fun layarCatatGetHargaJual(hargaJualDelegate: MutableState<String>): String = hargaJualDelegate.value

private fun layarCatatSetHargaJual(hargaJualDelegate: MutableState<String>, value: String) { hargaJualDelegate.value = value }

private fun layarCatatGetJalur(jalurDelegate: MutableState<String>): String = jalurDelegate.value

private fun layarCatatSetJalur(jalurDelegate: MutableState<String>, value: String) { jalurDelegate.value = value }

private fun layarCatatGetPotongan(potonganDelegate: MutableState<String>): String = potonganDelegate.value

private fun layarCatatSetPotongan(potonganDelegate: MutableState<String>, value: String) { potonganDelegate.value = value }

/**
 * The image holder is nullable; null means no image is held and the getter then returns null.
 */
private fun layarCatatGetFoto(fotoDelegate: MutableState<BufferedImage?>): BufferedImage? = fotoDelegate.value

private fun layarCatatSetFoto(fotoDelegate: MutableState<BufferedImage?>, foto: BufferedImage?) { fotoDelegate.value = foto }

private fun layarCatatGetMembaca(membacaDelegate: MutableState<Boolean>): Boolean = membacaDelegate.value

private fun layarCatatSetMembaca(membacaDelegate: MutableState<Boolean>, value: Boolean) { membacaDelegate.value = value }

private fun layarCatatGetPesanOcr(pesanOcrDelegate: MutableState<String>): String = pesanOcrDelegate.value

private fun layarCatatSetPesanOcr(pesanOcrDelegate: MutableState<String>, value: String) { pesanOcrDelegate.value = value }

private fun layarCatatGetMenyimpan(menyimpanDelegate: MutableState<Boolean>): Boolean = menyimpanDelegate.value

private fun layarCatatSetMenyimpan(menyimpanDelegate: MutableState<Boolean>, value: Boolean) { menyimpanDelegate.value = value }

// state hasil cek dan popup untuk layar catat
private fun layarCatatGetHasil(hasilDelegate: MutableState<HasilCek?>): HasilCek? = hasilDelegate.value

/**
 * Passing null clears the stored HasilCek; hasil and popup use separate holders, so setting one
 * leaves the other unchanged.
 */
private fun layarCatatSetHasil(hasilDelegate: MutableState<HasilCek?>, hasil: HasilCek?) { hasilDelegate.value = hasil }

private fun layarCatatGetPopup(popupDelegate: MutableState<HasilCek?>): HasilCek? = popupDelegate.value

/**
 * The popup holder stores its own HasilCek reference, and writing null here does not affect the
 * result stored through layarCatatSetHasil.
 */
private fun layarCatatSetPopup(popupDelegate: MutableState<HasilCek?>, hasil: HasilCek?) { popupDelegate.value = hasil }
