/*
 * An order line with editable quantity and unit state. Price is read from the product on each
 * access, so changing satuan changes harga without any stored copy.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/** Satu baris daftar pesan. */
private class BarisPesan(
    val produk: com.priverex.cekstruk.data.Produk,
    qty: String,
    satuan: String = ""
) {
    var qty by androidx.compose.runtime.mutableStateOf(qty)
    var satuan by androidx.compose.runtime.mutableStateOf(satuan)   // "" = satuan dasar
    val harga: Long get() = produk.jualSatuan(satuan)
}
