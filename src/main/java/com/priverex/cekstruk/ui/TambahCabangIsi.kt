/*
 * Renders the add-branch form: two text fields bound to cbNama and cbAlamat, and a gold button
 * that hands jalankan the shared proses, usaha, namaUsaha and cabang states, a success
 * message, and a block that posts the new branch.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.platform.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun ColumnScope.TambahCabangIsi(
    scope: CoroutineScope, context: Context,
    cbNama: MutableState<String>, cbAlamat: MutableState<String>,
    proses: MutableState<Boolean>, usaha: MutableState<JSONObject?>,
    namaUsaha: MutableState<String>, cabang: MutableState<List<JSONObject>>
) {
    Judul("Tambah cabang")
    // Typing is cut to 40 characters as it happens, so a pasted 55-character name keeps only its
    // first 40; the address below is cut the same way at 150.
    Isian("Nama cabang", cbNama.value, remember { { v: String -> cbNama.value = v.take(40) } }, contoh = "mis. Cabang Pasar")
    Isian("Alamat (boleh kosong)", cbAlamat.value, remember { { v: String -> cbAlamat.value = v.take(150) } })
    Spacer(Modifier.height(8.dp))
    TombolEmas("Tambah cabang",
        remember(scope, context) {
            {
                jalankan(
                    scope, proses, context, usaha, namaUsaha, cabang,
                    "Cabang ditambahkan. Pilih cabangnya di kepala layar untuk mulai mencatat."
                ) {
                    // The block reads cbNama and cbAlamat when the button is clicked, not when it
                    // is remembered, so the post sends the current trimmed text.
                    Api.post(
                        "/api/cabang", JSONObject()
                            .put("nama", cbNama.value.trim())
                            .put("alamat", cbAlamat.value.trim())
                    )
                }
            }
        }, enabled = cbNama.value.isNotBlank(), loading = proses.value
    )
}
