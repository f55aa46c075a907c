/*
 * Builds one JSON request with action "tarif" from the fee form state, posts it, then reloads the
 * balance data. The auto flag is sent as the string "true" or "false". All other fields go out as
 * the raw strings held in state.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import org.json.JSONArray
import org.json.JSONObject

suspend fun simpanTarif(
    otoAktif: MutableState<Boolean>, perKel: MutableState<String>,
    kelipatan: MutableState<String>, tagihan: MutableState<String>,
    edc: MutableState<String>,
    daftarTagihan: SnapshotStateList<Pair<String, String>>,
) {
    // Bill entries are cleaned on the way out. For example, ("Listrik ", "Rp 2.500") becomes
    // {"nama":"Listrik","biaya":"2500"}. An entry with a blank name, or a fee such as "0" or "-"
    // that yields no positive number, is left out.
    val json = JSONObject()
        .put("aksi", "tarif")
        .put("otoAktif", if (otoAktif.value) "true" else "false")
        .put("perKelipatan", perKel.value).put("kelipatan", kelipatan.value)
        .put("tagihan", tagihan.value).put("edc", edc.value)
        .put("tagihanDaftar", JSONArray().apply {
            // Hanya tagihan bernama dengan biaya (angka saja) di atas nol
            daftarTagihan.filter { it.first.isNotBlank() && (it.second.filter { c -> c.isDigit() }.toLongOrNull() ?: 0L) > 0 }
                .forEach { put(JSONObject().put("nama", it.first.trim()).put("biaya", it.second.filter { c -> c.isDigit() })) }
        })
    Api.post("/api/kas", json)
    // Reloads the balance data after the post so screen state follows the server.
    Data.muatSaldo()
}
