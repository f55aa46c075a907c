/*
 * Back handlers share one list, and jalankan runs only the most recently added one, returning
 * false when the list is empty.
 */
package com.priverex.cekstruk.platform

/**
 * Stack "kembali" untuk app desktop:
 * jalankan() memanggil handler teratas, bila ada.
 */
object Kembali {
    val tumpukan = mutableListOf<() -> Unit>()
    fun jalankan(): Boolean {
        val aksi = tumpukan.lastOrNull() ?: return false
        aksi(); return true
    }
}
