/*
 * Shows a short message on desktop by copying the text and a long/short flag into the shared
 * PesanSingkat state. Bumping nomor changes the state even when the same text is shown twice.
 */
package com.priverex.cekstruk.platform

/**
 * Toast desktop: pesan diteruskan ke tampilan lewat state global PesanSingkat.
 */
class Toast private constructor(private val teks: String, private val lama: Boolean) {
    companion object {
        const val LENGTH_SHORT = 0
        const val LENGTH_LONG = 1
        fun makeText(ctx: Context?, teks: CharSequence?, lama: Int): Toast =
            Toast(teks?.toString() ?: "", lama == LENGTH_LONG)
    }
    fun show() {
        PesanSingkat.teks = teks
        PesanSingkat.lama = lama
        PesanSingkat.nomor++
    }
}
