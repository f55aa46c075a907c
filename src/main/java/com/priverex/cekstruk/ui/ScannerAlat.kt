/*
 * Buffers keystrokes and decides on Enter whether they came from a scanner. huruf must be given
 * every character with its timestamp, and enter then checks the buffer. Only the most recently
 * registered receiver gets the code.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Penyangga barcode genggam (keyboard wedge).
 *
 * Barcode diterima berdasar KECEPATAN ketik + berakhir Enter, apa pun bentuknya,
 * bukan isinya.
 */
object ScannerAlat {
    /** Jeda antar-karakter mesin, dipakai sebagai bukti bahwa ini scanner. */
    private const val JEDA = 70L
    private const val PANJANG_MIN = 4

    private val isi = StringBuilder()
    private var waktuAkhir = 0L
    private val penerima = ArrayList<(String) -> Boolean>()

    /** Catat karakter. Jeda panjang berarti itu ketikan tangan, maka dibuang. */
    fun huruf(c: Char, waktu: Long) {
        if (c < ' ') return
        // A gap of more than 70 ms restarts the buffer, so only the fast trailing run of keys
        // counts.
        if (waktu - waktuAkhir > JEDA) isi.setLength(0)
        isi.append(c)
        waktuAkhir = waktu
    }

    /** Enter ditekan — barcode lengkap kalau datangnya segar dan cukup panjang. */
    fun enter(waktu: Long): Boolean {
        val kode = isi.toString().trim()
        // Enter may arrive up to 210 ms after the last character. The buffer is cleared whatever
        // the outcome, so old characters never join the next scan.
        val segar = waktu - waktuAkhir <= JEDA * 3
        isi.setLength(0)
        if (!segar || kode.length < PANJANG_MIN) return false
        return penerima.lastOrNull()?.invoke(kode) ?: false
    }

    internal fun daftar(p: (String) -> Boolean) { penerima.add(p) }
    internal fun lepas(p: (String) -> Boolean) { penerima.remove(p) }
}

/*
 * Registers a scanner listener while this composable stays composed, passing each scanned text to
 * the latest callback and removing the listener on disposal.
 */

/** Pendengar hasil scanner alat; terdaftar selama composable ini aktif. */
@Composable
fun TerimaScanner(saat: (teks: String) -> Boolean) {
    // selalu pakai fungsi paling baru
    val terbaru by rememberUpdatedState(saat)
    // Keyed on Unit, so registration happens once; newer callbacks are read through terbaru rather
    // than by re-registering.
    DisposableEffect(Unit) {
        val pendengar: (String) -> Boolean = { terbaru(it) }
        ScannerAlat.daftar(pendengar)
        onDispose { ScannerAlat.lepas(pendengar) }
    }
}
