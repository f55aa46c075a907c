/*
 * Immutable fee record; daftarTagihan defaults to an empty list when omitted.
 */
package com.priverex.cekstruk.data

data class Tarif(
    val perKelipatan: Long,
    val kelipatan: Long,
    val tagihan: Long,
    val edc: Long,
    val daftarTagihan: List<TarifTagihan> = emptyList()
)
