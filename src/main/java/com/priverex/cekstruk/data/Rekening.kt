/*
 * One account with id, name, category and a balance that Saldo.total sums.
 */
package com.priverex.cekstruk.data

data class Rekening(
    val id: Long,
    val nama: String,
    val saldo: Long,
    val kategori: String,
) {
    /** Teks yang ditampilkan di pilihan rekening. */
    val label: String get() = nama
}
