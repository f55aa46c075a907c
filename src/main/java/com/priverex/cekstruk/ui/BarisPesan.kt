/*
 * An order line with editable quantity and unit state. Price is read from the product on each
 * access, so changing satuan changes harga without any stored copy.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.priverex.cekstruk.data.Produk

/** Satu baris daftar pesan. */
private class BarisPesan(
    val produk: Produk,
    qty: String,
    satuan: String = ""
) {
    var qty by mutableStateOf(qty)
    var satuan by mutableStateOf(satuan)   // "" = satuan dasar
    val harga: Long get() = produk.jualSatuan(satuan)
}
