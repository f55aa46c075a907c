package com.priverex.cekstruk.data

/** Item penjualan beserta harga jual dan subtotalnya. */
data class ItemJual(
    val id: Long,
    val nama: String,
    val satuan: String,
    val qty: Double,
    val jual: Long,
    val subtotal: Long,
    val digital: Boolean
)
