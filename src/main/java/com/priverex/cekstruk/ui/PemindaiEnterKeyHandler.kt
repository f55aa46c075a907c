/*
 * Reacts to a key-down of either Enter key, on the main keyboard or the numeric keypad, by passing
 * all of its held state unchanged to pemindaiBarcodeMasuk. Because the fields are Compose State
 * holders and not copied values, each press reads their current contents. That includes the latest
 * function held in dapatTerbaru.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Tangani tombol Enter-nya pemindai barcode. */
internal class PemindaiEnterKeyHandler(
    private val kode: MutableState<String>,
    private val terus: Boolean,
    private val tutup: () -> Unit,
    private val fokus: FocusRequester,
    private val dapatTerbaru: State<(String) -> HasilScan>,
    private val hasil: MutableState<HasilScan?>,
    private val jumlah: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            pemindaiBarcodeMasuk(kode, terus, tutup, fokus, dapatTerbaru, hasil, jumlah)
            // True marks this Enter as consumed. Key-ups and all other keys fall through as false.
            true
        } else {
            false
        }
}
