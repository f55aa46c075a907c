/*
 * File-private record whose fields, except nama, are mutable var properties.
 */
package com.priverex.cekstruk.ui

private data class Nasabah(
    val nama: String, var hp: String, var jumlah: Int, var total: Long,
    var terakhir: String, var kasbon: Long
)
