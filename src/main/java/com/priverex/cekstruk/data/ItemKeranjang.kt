package com.priverex.cekstruk.data

/** Isi keranjang — qty boleh pecahan. */
data class ItemKeranjang(val id: Long, val qty: Double, val jual: Long, val satuan: String = "")
