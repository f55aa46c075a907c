/*
 * Validates a transaction form held in Compose mutable states, checks earlier records for
 * duplicates, and posts a new record to the server. Checks that fail show a toast and return
 * before anything is launched. Once they pass, a coroutine loads transactions, sorts matches into
 * strong and weak reasons, and either stops with a duplicate banner or builds the JSON record and
 * posts it. On success it parses the reply, writes the result banner, clears the form and
 * refreshes data. The same states are read before the coroutine and read and written inside it.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.CekBukti
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Format
import com.priverex.cekstruk.data.Jenis
import com.priverex.cekstruk.data.Saldo
import com.priverex.cekstruk.data.Trx
import com.priverex.cekstruk.ocr.Gambar
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.Toast
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Memeriksa isian, mencari duplikat di catatan sebelumnya, lalu menyimpan transaksi baru.
private fun simpan(
    saldo: Saldo?, info: Jenis?, ctx: Context,
    digital: Boolean, pakaiFoto: Boolean, keCash: Boolean, cakupan: CoroutineScope,
    rekId: MutableState<String>, sendiri: MutableState<Boolean>, jenis: MutableState<String>,
    jalur: MutableState<String>, tgl: MutableState<String>, jam: MutableState<String>,
    ref: MutableState<String>, hargaBeli: MutableState<String>, hargaJual: MutableState<String>,
    produk: MutableState<String>, nominal: MutableState<String>, foto: MutableState<BufferedImage?>,
    biayaJenis: MutableState<String>,
    menyimpan: MutableState<Boolean>, hasil: MutableState<HasilCek?>, gulir: ScrollState, popup: MutableState<HasilCek?>,
    ket: MutableState<String>, hp: MutableState<String>, pending: MutableState<Boolean>,
    biaya: MutableState<String>, potongan: MutableState<String>, biayaOto: MutableState<Boolean>,
    pesanOcr: MutableState<String>, lampirFoto: MutableState<Boolean>,
    paksa: Boolean) {
    // With no balance the function returns silently, without a toast.
    if (saldo == null) return
    val j = info ?: run { Toast.makeText(ctx, "Pilih dulu jenis transaksinya.", 0).show(); return }
    if (rekId.value.isEmpty()) { Toast.makeText(ctx, "Pilih dulu rekening penampungnya.", 0).show(); return }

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
        if (produk.value.isBlank()) { Toast.makeText(ctx, "Isi nama produknya dulu (mis. Telkomsel 10rb).", 0).show(); return }
        if (beliN <= 0 || jualN <= 0) { Toast.makeText(ctx, "Isi harga beli dan harga jualnya.", 0).show(); return }
        if (jualN < beliN) { Toast.makeText(ctx, "Harga jual lebih kecil dari harga beli. Periksa lagi.", 1).show(); return }
    }
    // For digital sales the nominal is the buy price. Otherwise it is the digits of the nominal
    // field, e.g. "1.000.000" gives "1000000". It stays a string because duplicates are matched
    // with r.nom.toString().
    val nom = if (digital) beliN.toString() else nominal.value.filter { it.isDigit() }
    if (nom.isEmpty()) { Toast.makeText(ctx, "Isi nominalnya dulu.", 0).show(); return }
    // Tarik Tunai wajib punya bukti nyata (foto struk fisik atau Ref) sebagai pembanding duplikat.
    if (pakaiFoto && refN.isEmpty() && foto.value == null) {
        Toast.makeText(ctx, "Tarik Tunai butuh bukti: foto struknya atau isi nomor referensinya.", 1).show()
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
                // even if many records match. aliasK is the first matching record of any kind,
                // shown as the original entry.
                val kuat = linkedSetOf<String>(); var aliasK: Trx? = null
                val lemah = linkedSetOf<String>()
                for (r in Data.trx) {
                    // Cancelled records never count as duplicates.
                    if (r.status == "batal") continue
                    // A matching ref is strong proof; continue skips the weak checks for that
                    // record.
                    if (refN.isNotEmpty() && r.ref == refN) {
                        kuat += "Nomor transaksi sama"
                        if (aliasK == null) aliasK = r
                        continue
                    }
                    // Gambar mirip (dHash): hanya bukti lemah, dan hanya bila salah satu ref kosong.
                    if (hash != null && r.hash.isNotEmpty() && Gambar.hamming(hash, r.hash) <= 2 &&
                        (refN.isEmpty() || r.ref.isEmpty())) {
                        lemah += "Gambar mirip (nomor transaksi tidak terbaca)"
                        if (aliasK == null) aliasK = r
                    }
                    // Fallback lemah: tgl+jam+nom sama.
                    if (tglN.isNotEmpty() && jam.value.isNotEmpty() && r.tgl == tglN && r.jam == jam.value && r.nom.toString() == nom) {
                        lemah += "Tanggal, jam & nominal sama"
                        if (aliasK == null) aliasK = r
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
                    val awal = aliasK?.let { "\nPertama dicatat: ${it.waktu} oleh ${it.namaPengirim}" } ?: ""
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
            gulir.animateScrollTo(gulir.maxValue)
        }
    }
}
