/*
 * Calls tutup when Escape is pressed down and returns true to mark that event handled.
 */
package com.priverex.cekstruk.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Tangani tombol Escape pada pemindai. */
internal class PemindaiEscapeKeyHandler(private val tutup: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            tutup()
            true
        } else {
            // Escape's key-up and every other key return false, so other handlers still receive
            // them.
            false
        }
}
