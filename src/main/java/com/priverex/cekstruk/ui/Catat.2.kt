/*
 * Supports a receipt-entry form through thin getters and setters over Compose state, an automatic
 * fee calculation, a form reset and an image-reading pipeline. prosesGambar starts a coroutine
 * that gets an image, reads its text, parses it with StrukParser and fills the form fields. It
 * then calls segarkanBiaya so the fee follows the new amount and type. biayaOtoState records
 * whether the current fee was filled in automatically, which lets automatic updates replace only
 * their own values. kosongkan resets every field and that flag together.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Format
import com.priverex.cekstruk.data.Saldo
import com.priverex.cekstruk.ocr.Gambar
import com.priverex.cekstruk.ocr.StrukParser
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
            h.ref?.let { it ->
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
            setPesanOcr(pesanOcrState, "Selesai dibaca. " + (bedaRef) + (if (h.ref == null && readRef(refState).isBlank()) "Nomor transaksi tidak terbaca, mohon isi manual. " else "") + "Periksa hasilnya, lalu tekan Cek & Simpan.")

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
