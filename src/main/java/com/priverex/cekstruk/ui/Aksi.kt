/*
 * Menjalankan aksi layar di coroutine: tanda proses dinyalakan selama blok berjalan, kegagalan
 * tampil sebagai pesan singkat. Di sini juga pemuat data halaman shift/tutup kas, usaha dan kasbon.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.daftarObj
import com.priverex.cekstruk.data.teks
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Jalankan [blok]; galat tampil sebagai pesan, [proses] kembali false apa pun hasilnya. */
fun jalankan(cakupan: CoroutineScope, proses: MutableState<Boolean>, ctx: Context, blok: suspend () -> Unit) {
    proses.value = true
    cakupan.launch {
        try { blok() } catch (e: Exception) {
            Toast.makeText(ctx, e.message ?: "Gagal", Toast.LENGTH_LONG).show()
        } finally { proses.value = false }
    }
}

fun CoroutineScope.jalankan(ctx: Context, blok: suspend () -> Unit) = jalankan(this, mutableStateOf(false), ctx, blok)

/** Seperti [jalankan], lalu tampilkan [pesan] dan muat ulang usaha & cabangnya. */
fun jalankan(
    cakupan: CoroutineScope, proses: MutableState<Boolean>, ctx: Context,
    usaha: MutableState<in JSONObject>, namaUsaha: MutableState<String>,
    cabang: MutableState<List<JSONObject>>, pesan: String, blok: suspend () -> Unit,
) = jalankan(cakupan, proses, ctx) {
    blok()
    Toast.makeText(ctx, pesan, Toast.LENGTH_LONG).show()
    muatUsaha(usaha, namaUsaha, cabang)
}

/** GET /api/usaha ke state halaman, lalu profil (nama usaha & daftar cabang di kepala layar). */
suspend fun muatUsaha(usaha: MutableState<in JSONObject>, namaUsaha: MutableState<String>, cabang: MutableState<List<JSONObject>>) {
    val u = Api.obj("/api/usaha")
    usaha.value = u
    namaUsaha.value = u.teks("nama")
    cabang.value = u.optJSONArray("cabang").daftarObj()
    Data.muatSaya()
}

/** Shift yang sedang buka ({} = tidak ada) dan riwayat tutup kas, terbaru dulu. */
suspend fun muat(shift: MutableState<JSONObject?>, riwayat: MutableState<List<JSONObject>>) {
    shift.value = Api.obj("/api/shift").takeIf { it.length() > 0 }
    riwayat.value = Api.arr("/api/tutupkas").daftarObj()
}

/** Daftar kasbon. */
suspend fun MutableState<List<JSONObject>>.muat() { value = Api.arr("/api/kasbon").daftarObj() }
