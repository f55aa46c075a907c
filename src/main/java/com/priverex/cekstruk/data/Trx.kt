/*
 * Models one transaction record read from JSON and adds getters that derive display text, profit
 * and an ISO date from the stored fields. The companion's dari maps each JSON key to a constructor
 * argument and fills in a default sender name and digital product prices. daftar applies dari to
 * every object of an array.
 */
package com.priverex.cekstruk.data

import org.json.JSONArray
import org.json.JSONObject

data class Trx(
    val id: Long, val jenis: String, val pihak: String, val rek: String, val nom: Long,
    val ref: String, val ket: String, val hp: String, val tgl: String, val jam: String,
    val biayaAdmin: Long, val biayaJenis: String, val potongan: Long, val status: String,
    val hash: String, val user: String, val namaPengirim: String, val waktu: String, val foto: Boolean,
    val alasanBatal: String, val dibatalkanOleh: String,
    val cabang: String = "", val cabangNama: String = "", // cabang asal transaksi
    val produk: String = "", val hargaBeli: Long = 0L, val hargaJual: Long = 0L, // produk digital
    val jalur: String = ""          // untuk tarik tunai: "edc" | "transfer" | lainnya
) {
    /**
     * Only withdrawals ("tarik") get a route suffix; other kinds, or an unrecognised route, give
     * an empty string.
     */
    val labelJalur get() = when {
        jenis != "tarik" -> ""
        jalur == "edc" -> " (EDC)"
        jalur == "transfer" -> " (transfer)"
        else -> ""
    }
    val digital get() = jenis == "digital"
    /**
     * Profit counts only for digital products, where the admin fee is the margin; every other kind
     * gives 0.
     */
    val untung get() = if (digital) biayaAdmin else 0L   // laba transaksi digital
    val statusTampil get() = if (status.isEmpty()) "sukses" else status
    // tanggal ISO dari bagian pertama "waktu", bila gagal dari "tgl"
    val iso: String get() {
        // Only the text before the first space or comma of waktu is parsed; an empty result from
        // isoDari means failure, so tgl is tried instead.
        val tIso = Format.isoDari(waktu.split(' ', ',').firstOrNull() ?: "")
        if (tIso.isNotEmpty()) return tIso
        return Format.isoDari(tgl)
    }

    /**
     * When tgl is present, jam is appended after a space only if it is non-empty; otherwise waktu
     * is shown with its commas removed.
     */
    val waktuTampil get() = if (tgl.isNotEmpty()) "$tgl${if (jam.isNotEmpty()) " $jam" else ""}" else waktu.replace(",", "")

    companion object {
        fun dari(j: JSONObject): Trx {
            // An empty sender name falls back to the user field.
            val pengirim = j.s("namaPengirim")
            // Prices that are not positive are derived; for example, nom 50000 and biayaAdmin 2000
            // give hargaBeli 50000 and hargaJual 52000.
            return Trx(
                j.l("id"), j.s("jenis"), j.s("pihak"), j.s("rek"), j.l("nom"),
                j.s("ref"), j.s("ket"), j.s("hp"), j.s("tgl"), j.s("jam"),
                j.l("biayaAdmin"), j.s("biayaJenis"), j.l("potongan"), j.s("status"),
                j.s("hash"), j.s("user"), if (pengirim.isEmpty()) j.s("user") else pengirim,
                j.s("waktu"), j.optBoolean("foto", false), j.s("alasanBatal"), j.s("dibatalkanOleh"),
                j.s("cabang"), j.s("cabangNama"),
                j.s("produk"),
                // harga kosong → turunkan dari nom & biayaAdmin
                j.l("hargaBeli").takeIf { it > 0 } ?: j.l("nom"),
                j.l("hargaJual").takeIf { it > 0 } ?: (j.l("nom") + j.l("biayaAdmin")),
                j.s("jalur")
            )
        }
        // Keeps array order, one Trx per object.
        fun daftar(a: JSONArray) = a.objs().map { dari(it) }
    }
}
