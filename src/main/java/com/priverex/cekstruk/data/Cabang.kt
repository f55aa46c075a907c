/*
 * Immutable value holding an id, nama and alamat, with structural equality.
 */
package com.priverex.cekstruk.data

data class Cabang(val id: String, val nama: String, val alamat: String)
