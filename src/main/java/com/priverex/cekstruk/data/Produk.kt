/*
 * Holds a catalog product parsed from JSON and converts between its base unit and larger units.
 * Unit lookups by name go through cariSatuan. The count, name and price helpers fall back to the
 * base unit when no unit matches.
 */
package com.priverex.cekstruk.data

import org.json.JSONArray
import org.json.JSONObject

/** Produk katalog. */
data class Produk(
    val id: Long,
    val nama: String,
    val kategori: String,
    val barcode: String,
    val satuan: String,
    val digital: Boolean,
    val modal: Long,
    val jual: Long,
    val stok: Double,
    val stokMin: Double,
    val aktif: Boolean,
    val satuanLain: List<SatuanLain> = emptyList(),
    val titipan: Boolean = false,
    val penitip: Long = 0
) {
    /**
     * Digital products never run out or run low, whatever their stock number.
     */
    val habis get() = !digital && stok <= 0
    val menipis get() = !digital && (stok <= 0 || (stokMin > 0 && stok <= stokMin))

    /** Cari satuan lain berdasar nama, tanpa memilah besar-kecil huruf */
    fun cariSatuan(nama: String?): SatuanLain? {
        if (nama.isNullOrBlank()) return null
        return satuanLain.firstOrNull { s -> s.nama.equals(nama, ignoreCase = true) }
    }

    /** Isi (jumlah satuan dasar) satuan ini, bila satuan lain tidak ditemukan mengembalikan 1 */
    fun isiSatuan(nama: String?): Long = cariSatuan(nama)?.isi ?: 1L

    /** Nama satuan yang dipakai (nama satuan lain bila ditemukan, bila tidak satuan dasar) */
    fun namaSatuan(nama: String?): String = cariSatuan(nama)?.nama ?: satuan

    /** Harga jual per satuan ini. Pakai harga satuan lain bila ada, bila tidak hitung dari isi */
    fun jualSatuan(nama: String?): Long {
        val sb = cariSatuan(nama) ?: return jual
        // Without its own price, a unit costs base price times contents: 12 pcs at 2000 gives
        // 24000.
        return if (sb.jual > 0) sb.jual else jual * sb.isi
    }

    /**
     * Stok dirinci pakai satuan lain dengan isi terbesar, mis "1 dus 6 pcs",
     * sisanya ditulis dalam satuan dasar.
     * Kosong bila tidak ada satuan lain atau stok belum cukup jadi satu satuan
     */
    val rincianStok: String
        get() {
            // The largest unit is chosen: with stock 15, a "dus" of 12 gives jumlah 1 and sisa 3,
            // so the text is "1 dus 3 pcs".
            val besar = satuanLain.maxByOrNull { it.isi } ?: return ""
            if (stok < besar.isi) return ""
            val jumlah = kotlin.math.floor(stok / besar.isi).toLong()
            // Rounding to two decimals removes floating-point leftovers, so a true zero remainder
            // adds no trailing text.
            val sisa = Math.round((stok - jumlah * besar.isi) * 100) / 100.0
            var r = "$jumlah ${besar.nama}"
            if (sisa > 0) r += " ${teksQty(sisa)} $satuan"
            return r
        }

    companion object {
        /**
         * Blank category and unit become "Lainnya" and "pcs". Extra units with a blank name or
         * contents below 2 are dropped, so every SatuanLain kept holds at least two base units.
         */
        fun dari(j: JSONObject) = Produk(
            id = j.tl("id"),
            nama = j.ts("nama"),
            kategori = j.ts("kategori").ifEmpty { "Lainnya" },
            barcode = j.ts("barcode"),
            satuan = j.ts("satuan").ifEmpty { "pcs" },
            digital = j.optBoolean("digital", false),
            modal = j.tl("modal"),
            jual = j.tl("jual"),
            stok = j.td("stok"),
            stokMin = j.td("stokMin"),
            aktif = j.optBoolean("aktif", true),
            satuanLain = j.optJSONArray("satuanLain").tobjs()
                .map { s -> SatuanLain(s.ts("nama").trim(), s.tl("isi"), s.tl("jual")) }
                .filter { it.nama.isNotEmpty() && it.isi >= 2L },
            titipan = j.optBoolean("titipan", false),
            penitip = j.tl("penitip")
        )

        fun daftar(a: JSONArray) = a.tobjs().map { dari(it) }
    }
}
