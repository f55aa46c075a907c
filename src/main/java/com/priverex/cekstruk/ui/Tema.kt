/*
 * Warna bersama layar. Nama berhuruf kecil ada di TemaKecil.kt: keduanya satu nilai, tapi getter
 * JVM-nya bentrok kalau berada di satu berkas.
 */
package com.priverex.cekstruk.ui

import androidx.compose.ui.graphics.Color

val Abu = Color(0xFF6B7280)
val Hijau = Color(0xFF2E7D32)
val Kuning = Color(0xFFB26A00)
val Merah = Color(0xFFC62828)
val Jingga = Color(0xFFE65100)
/** Warna tombol utama (TombolEmas). */
val Emas = Color(0xFFF2B705)
