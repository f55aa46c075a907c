/*
 * Suspend helper, so callers must run it from a coroutine.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Data
import org.json.JSONObject

// Reloads the kasbon list, then the balance; any failure is silently ignored.
suspend fun muatKasbonSaldo(daftar: MutableState<List<JSONObject>>) {
    try {
        daftar.muat()
        // Skipped whenever the list reload above throws.
        Data.muatSaldo()
    } catch (e: Exception) {
    }
}
