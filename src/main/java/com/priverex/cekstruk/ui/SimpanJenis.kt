/*
 * Posts a new entry to /api/jenis with the trimmed name and chosen direction, then clears the name
 * and calls Data.muatSaldo.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import org.json.JSONObject

// Kumpulan fungsi aksi pengaturan. Setiap fungsi menerima state yang diperlukan, memanggil API, memperbarui
// state, dan (bila perlu) memuat ulang data.

internal suspend fun simpanJenis(
    jenisNama: MutableState<String>,
    jenisArah: MutableState<String>
) {
    Api.post("/api/jenis", JSONObject().put("nama", jenisNama.value.trim()).put("arah", jenisArah.value))
    // Runs only after the post returns, so a failed request leaves the typed name in place.
    jenisNama.value = ""
    Data.muatSaldo()
}
