package com.priverex.cekstruk.data

/** Mutasi rekening. */
data class Mutasi(
    val jenis: String, val nominal: Long, val waktu: String,
    val rekNama: String, val oleh: String, val ket: String,
)
