/*
 * Cancels a sale through the API, reports the outcome in a toast, and updates Compose state owned
 * by the caller: batalkan is cleared only on success, and proses is reset in every case.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Penjualan
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.Toast

import org.json.JSONObject

/* Membatalkan penjualan di server, lalu memuat ulang penjualan, produk dan saldo. */
internal suspend fun batalkanPenjualan(
    r: Penjualan, ctx: Context,
    alasan: MutableState<String>, batalkan: MutableState<Penjualan?>,
    proses: MutableState<Boolean>
) {
    try {
        // The reason is trimmed before it is posted, so surrounding whitespace never reaches the
        // server.
        Api.post("/api/penjualan/${r.id}/batal", JSONObject().put("alasan", alasan.value.trim()))
        Toast.makeText(ctx, "Penjualan #${r.id} dibatalkan.", Toast.LENGTH_SHORT).show()
        batalkan.value = null
        // Kegagalan memuat ulang data diabaikan; pembatalan sudah berhasil.
        try { Data.muatPenjualan(); Data.muatProduk(); Data.muatSaldo() } catch (e: Exception) {}
    } catch (e: Exception) {
        // On failure batalkan keeps its value, so the pending sale is not cleared.
        Toast.makeText(ctx, "Gagal: ${e.message ?: ""}", Toast.LENGTH_LONG).show()
    } finally { proses.value = false }
}
