package com.priverex.cekstruk.data

/** Parameter transaksi "Ambil Cash"; `qris` membedakan pembayaran lewat QRIS. */
data class AmbilCash(val jualId: Long, val dibayar: Long, val admin: Long, val cash: Long, val qris: Boolean)
