package com.priverex.cekstruk.data

/** Jenis transaksi (arah: masuk = uang masuk, keluar = uang keluar). */
data class Jenis(val id: String, val nama: String, val arah: String)
