/*
 * Immutable value holding a unit's nama together with its isi and jual amounts.
 */
package com.priverex.cekstruk.data

data class SatuanLain(
    val nama: String,
    val isi: Long,
    val jual: Long
)
