package com.priverex.cekstruk.data

/**
 * Satu baris tarif tagihan: nama tarif beserta biayanya.
 */
data class TarifTagihan(
    val nama: String,
    val biaya: Long
)
