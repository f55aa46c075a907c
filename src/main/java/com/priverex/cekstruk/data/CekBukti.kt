/*
 * Looks for an earlier record that used the same transfer proof, scanning Data.trx first when
 * asked and then Data.penjualan, and skipping cancelled entries. A matching non-empty reference
 * number returns at once as a strong Temuan. A photo-hash match only stores the first weak
 * candidate, which is returned if no reference match turns up in either list.
 */
package com.priverex.cekstruk.data

import com.priverex.cekstruk.ocr.Gambar

/**
 * Deteksi bukti transfer yang dipakai ulang.
 */
object CekBukti {

    /** Selisih Hamming maksimum agar dianggap foto bukti yang sama. */
    const val HAMMING_MAX = 2

    /**
     * Hasil pencocokan. [kuat] = nomor referensi sama;
     * false = hanya dari kemiripan foto.
     */
    data class Temuan(val kuat: Boolean, val alasan: String, val asal: String)

    /**
     * Builds the origin text for a BRILink record, using the raw jenis code when Data.saldo is
     * null.
     */
    private fun asalTrx(t: Trx) =
        "BRILink #${t.id} (${Data.saldo?.namaJenis(t.jenis) ?: t.jenis}, ${Format.rp(t.nom)}) " +
                "dicatat ${t.waktu} oleh ${t.namaPengirim}"

    /**
     * The same origin text for a sale, labelled with its nota number J-<id>.
     */
    private fun asalJual(j: Penjualan) =
        "Toko nota J-${j.id} (${Format.rp(j.total)}) dicatat ${j.waktu} oleh ${j.nama}"

    /** Cek di Toko saja (untuk Jual). */
    fun cariToko(refN: String, hash: String?): Temuan? = cari(refN, hash, denganTrx = false)

    /**
     * Cari bukti yang sama di Toko (dan di BRILink kalau [denganTrx]).
     * Nomor referensi sama selalu menang. Kecocokan foto (hash) hanya
     * dipakai jika nomor referensi pada salah satu sisi tidak terbaca.
     */
    fun cari(refN: String, hash: String?, denganTrx: Boolean = true): Temuan? {
        // The first weak match is held back rather than returned, so a later exact reference match
        // in either list still wins.
        var mirip: Temuan? = null
        if (denganTrx) {
            for (t in Data.trx) {
                if (t.status == "batal") continue
                // An empty refN never matches, so two proofs whose numbers were both unreadable
                // are compared only by photo.
                if (refN.isNotEmpty() && t.ref == refN) {
                    return Temuan(true, "Nomor referensi sama", asalTrx(t))
                }
                if (mirip == null && cariGambarMirip(hash, refN, t.hash, t.ref)) {
                    mirip = Temuan(false, "Foto bukti mirip (nomor referensi tidak terbaca)", asalTrx(t))
                }
            }
        }
        for (j in Data.penjualan) {
            if (j.batal) continue
            if (refN.isNotEmpty() && j.ref == refN) {
                return Temuan(true, "Nomor referensi sama", asalJual(j))
            }
            if (mirip == null && cariGambarMirip(hash, refN, j.hash, j.ref)) {
                mirip = Temuan(false, "Foto bukti mirip (nomor referensi tidak terbaca)", asalJual(j))
            }
        }
        // Null when neither a reference number nor a photo matched.
        return mirip
    }

    /** Kemiripan foto dipertimbangkan HANYA bila nomor referensi pada salah satu sisi tak terbaca. */
    private fun cariGambarMirip(hash: String?, refN: String, h: String, refLain: String) =
        hash != null && h.isNotEmpty() && Gambar.hamming(hash, h) <= HAMMING_MAX &&
                (refN.isEmpty() || refLain.isEmpty())
}
