/*
 * Holds one sale record read from JSON and derives read-only views from it: cancellation state,
 * ISO date, clock time, total debt and a readable payment summary. The companion object builds a
 * record from a single object, or from a whole array, by going through tl, ts, td and tobjs.
 */
package com.priverex.cekstruk.data

import org.json.JSONArray
import org.json.JSONObject

data class Penjualan(
    val id: Long,
    val waktu: String,
    val user: String,
    val nama: String,
    val item: List<ItemJual>,
    val subtotal: Long,
    val diskon: Long,
    val total: Long,
    val laba: Long,
    val bayar: List<BayarJual>,
    val diterima: Long,
    val kembalian: Long,
    val pelanggan: String,
    val status: String,
    val alasanBatal: String,
    val dibatalkanOleh: String,
    val kasbonId: String,
    val ref: String = "",
    val hash: String = "",
) {
    /**
     * Only the exact status "batal" counts as cancelled; dari turns an empty status into "sukses".
     */
    val batal get() = status == "batal"

    /** Tanggal ISO dari bagian waktu sebelum koma */
    val iso get() = Format.isoDari(waktu.split(',').firstOrNull()?.trim().orEmpty())

    /** Jam HH:MM dari bagian ", HH.MM.SS" */
    val jam get() = (waktu.split(", ").getOrNull(1) ?: "").take(5).replace('.', ':')

    /**
     * Zero when no payment has ke equal to "utang".
     */
    val utang get() = bayar.filter { it.ke == "utang" }.sumOf { it.nominal }

    /**
     * Any ke other than cash, utang or dp is shown as a transfer unless cara is "qris".
     */
    val teksBayar get() = bayar.joinToString(" + ") {
        when {
            it.ke == "cash" -> "tunai"
            it.ke == "utang" -> "utang ${Format.rp(it.nominal)}"
            it.ke == "dp" -> "DP ${Format.rp(it.nominal)}"
            else -> if (it.cara == "qris") "QRIS ${it.keNama}" else "transfer ${it.keNama}"
        }
    }

    companion object {
        /**
         * An empty nama falls back to user, and a laba that is missing or JSON null becomes 0.
         */
        fun dari(j: JSONObject) = Penjualan(
            j.tl("id"), j.ts("waktu"), j.ts("user"), j.ts("nama").ifEmpty { j.ts("user") },
            tobjs(j.optJSONArray("item")).map {
                ItemJual(it.tl("id"), it.ts("nama"), it.ts("satuan"), it.td("qty"),
                    it.tl("jual"), it.tl("subtotal"), it.optBoolean("digital", false))
            },
            j.tl("subtotal"), j.tl("diskon"), j.tl("total"),
            if (j.has("laba") && !j.isNull("laba")) j.optLong("laba", 0) else 0,
            tobjs(j.optJSONArray("bayar")).map {
                BayarJual(it.ts("ke"), it.ts("keNama"), it.ts("cara"), it.tl("nominal"))
            },
            j.tl("diterima"), j.tl("kembalian"), j.ts("pelanggan"),
            j.ts("status").ifEmpty { "sukses" }, j.ts("alasanBatal"), j.ts("dibatalkanOleh"),
            j.ts("kasbonId"), j.ts("ref"), j.ts("hash"),
        )
        /**
         * Maps every object in the array through dari, keeping the array order.
         */
        fun daftar(a: JSONArray) = tobjs(a).map { dari(it) }
    }
}
