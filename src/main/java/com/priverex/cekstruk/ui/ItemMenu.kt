/*
 * Immutable entry bundling strings, an icon vector and a colour, compared by value.
 */
package com.priverex.cekstruk.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ItemMenu(val kode: String, val judul: String, val pendek: String, val ikon: ImageVector,
                    val warna: Color, val grup: String)
