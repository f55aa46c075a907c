/*
 * Ejaan huruf kecil untuk warna di Tema.kt, plus biru tua untuk judul kecil.
 */
package com.priverex.cekstruk.ui

import androidx.compose.ui.graphics.Color

val abu = Abu
val hijau = Hijau
val kuning = Kuning
val navyTua = Color(0xFF14284B)
