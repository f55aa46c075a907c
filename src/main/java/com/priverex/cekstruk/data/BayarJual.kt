package com.priverex.cekstruk.data

/**
 * Satu baris rincian pembayaran Jual ke [ke] sebesar [nominal].
 */
data class BayarJual(val ke: String, val keNama: String, val cara: String, val nominal: Long)
