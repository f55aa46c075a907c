/*
 * Keeps the current short message in Compose state, so composables that read teks, nomor or lama
 * recompose whenever any of them changes.
 */
package com.priverex.cekstruk.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Pesan singkat ala Toast Android, disimpan sebagai state Compose. */
object PesanSingkat {
    var teks by mutableStateOf("")
    var nomor by mutableStateOf(0)
    var lama by mutableStateOf(false) // true = tampil lama
}
