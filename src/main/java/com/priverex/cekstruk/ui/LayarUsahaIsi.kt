/*
 * Fills the business card with plan, expiry, owner and registration date from the usaha JSON
 * state, plus an editable business name. Saving passes a PUT request to jalankan together with the
 * proses, usaha, namaUsaha and cabang states received from the caller.
 */
package com.priverex.cekstruk.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.teks
import com.priverex.cekstruk.platform.Context

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Isi kartu Usaha: info paket, nama, pemilik, simpan nama usaha.
@Composable
internal fun ColumnScope.LayarUsahaIsi(
    cakupan: CoroutineScope,
    ctx: Context,
    usaha: MutableState<JSONObject?>,
    namaUsaha: MutableState<String>,
    proses: MutableState<Boolean>,
    cabang: MutableState<List<JSONObject>>
) {
    Judul("Usaha")
    // A blank "paket" falls back to "gratis", which is shown as "Gratis"; any other value is shown
    // as stored.
    BarisNilai("Paket", teks(usaha.value, "paket").ifEmpty { "gratis" }.let { if (it == "gratis") "Gratis" else it })
    // The expiry row appears only when "aktifSampai" is non-empty.
    if (teks(usaha.value, "aktifSampai").isNotEmpty())
        BarisNilai("Aktif sampai", teks(usaha.value, "aktifSampai"))
    BarisNilai("Pemilik", teks(usaha.value, "pemilik"))
    BarisNilai("Terdaftar", teks(usaha.value, "dibuat"))
    Spacer(Modifier.height(6.dp))
    // Input is cut to 40 characters on every change, so pasting 50 characters keeps the first 40.
    Isian("Nama usaha", namaUsaha.value, { namaUsaha.value = it.take(40) })
    Spacer(Modifier.height(8.dp))
    OutlinedButton(
        onClick = {
            jalankan(cakupan, proses, ctx, usaha, namaUsaha, cabang, "Nama usaha tersimpan") {
                // Only the trimmed name is sent in the request body.
                Api.put("/api/usaha", JSONObject().put("nama", namaUsaha.value.trim()))
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !proses.value && namaUsaha.value.isNotBlank() &&
            namaUsaha.value.trim() != teks(usaha.value, "nama")
    ) { Text("Simpan nama usaha") }
}
