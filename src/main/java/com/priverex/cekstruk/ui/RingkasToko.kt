/*
 * Builds a store summary once, at construction, from one period's sales and expense records.
 * Cancelled sales are only counted, and every total and ranking comes from the remaining sales.
 * Expense records are split by their prive flag into operating costs and owner withdrawals. Each
 * breakdown list is grouped, summed and then sorted largest value first.
 */
package com.priverex.cekstruk.ui

import com.priverex.cekstruk.data.Penjualan
import com.priverex.cekstruk.data.angka
import com.priverex.cekstruk.data.benar
import org.json.JSONObject

/**
 * Agregasi ringkasan toko — struktur data penuh (rincian bayar, kasir, barang
 * terlaris), dihitung dari data penjualan dan pengeluaran periode.
 */
class RingkasToko(
    semua: List<Penjualan>,
    /** Pengeluaran + prive dalam rentang yang sama. */
    pgPeriode: List<JSONObject>
) {
    val jual = semua.filter { !it.batal }
    val batal = semua.count { it.batal }
    val omzet = jual.sumOf { it.total }
    val diskon = jual.sumOf { it.diskon }
    val untung = jual.sumOf { it.laba }

    val pengeluaran = pgPeriode
    val biaya = pgPeriode.filter { !benar(it, "prive") }.sumOf { angka(it, "nominal") }
    val prive = pgPeriode.filter { benar(it, "prive") }.sumOf { angka(it, "nominal") }
    /**
     * Only non-prive costs reduce profit: with untung 500000, biaya 120000 and prive 50000, laba
     * is 380000.
     */
    val laba = untung - biaya

    /** Total nominal per metode bayar, terbesar lebih dulu. */
    val perBayar: List<Pair<String, Long>> = jual
        .flatMap { it.bayar }
        .groupBy { namaBayar(it) }
        .map { (n, list) -> n to list.sumOf { b -> b.nominal } }
        .sortedByDescending { (_, nilai) -> nilai }

    /**
     * A sale with an empty name is grouped under its user instead. Each entry holds the sale count,
     * the summed totals and the summed profit.
     */
    val perKasir: List<PerKasir> = jual
        .groupBy { it.nama.ifEmpty { it.user } }
        .map { (n, list) -> PerKasir(n, list.size, list.sumOf { p -> p.total }, list.sumOf { p -> p.laba }) }
        .sortedByDescending { it.omzet }

    val terlaris: List<BarangLaku> = jual
        .flatMap { it.item }
        .groupBy { "${it.nama}\u0000${it.satuan}" }
        .map { (_, list) ->
            BarangLaku(list[0].nama, list[0].satuan, list.sumOf { it.qty }, list.sumOf { it.subtotal })
        }
        .sortedByDescending { it.nilai }
}

/** Rekap satu kasir: jumlah nota, omzet dan laba kotor. */
data class PerKasir(val nama: String, val jml: Int, val omzet: Long, val laba: Long)
