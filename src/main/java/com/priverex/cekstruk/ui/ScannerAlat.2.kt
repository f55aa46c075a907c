/*
 * Registers a scanner listener while this composable stays composed, passing each scanned text to
 * the latest callback and removing the listener on disposal.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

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
