/*
 * A purchase line whose quantity, price and unit are Compose state, so edits recompose the screen.
 * The values stay unparsed strings.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.priverex.cekstruk.data.Produk

/** Satu baris transaksi beli. */
private class BarisBeli(val produk: Produk, qty: String, harga: String, satuan: String = "") {
    var qty by mutableStateOf(qty)
    var harga by mutableStateOf(harga)
    var satuan by mutableStateOf(satuan)   // "" = satuan dasar
}
