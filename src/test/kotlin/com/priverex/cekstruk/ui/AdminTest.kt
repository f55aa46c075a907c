/*
 * Drives the admin actions the way the screens do. jalankan runs an API call in a scope, toggles
 * proses and refreshes the business, name and branch states together with Data.saya. The tests
 * cover the branch report built by the stub server, and the employee account lifecycle: create,
 * permissions, password, login as that employee, delete. Every test starts logged in as the owner
 * on fresh stub data.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.mutableStateOf
import com.priverex.cekstruk.Uji
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.ApiError
import com.priverex.cekstruk.data.Cabang
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Format
import com.priverex.cekstruk.data.teks
import com.priverex.cekstruk.platform.Context
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AdminTest {
    private val ctx = Context.aplikasi

    @BeforeEach fun mulai() = runBlocking<Unit> { Uji.segar(); Uji.masukSebagai("pemilik", "rahasia") }

    @Test fun `usaha dan cabang berubah lewat jalankan dan ikut di profil`() = runBlocking<Unit> {
        // These hold the same state as the admin screen, and jalankan fills them after each
        // action.
        val usaha = mutableStateOf<JSONObject?>(null); val nama = mutableStateOf(""); val cabang = mutableStateOf(listOf<JSONObject>())
        val proses = mutableStateOf(false)
        coroutineScope {
            jalankan(this, proses, ctx, usaha, nama, cabang, "Cabang ditambahkan") {
                Api.post("/api/cabang", JSONObject().put("nama", "Cabang Terminal").put("alamat", ""))
            }
        }
        // The new branch shows both in the state list and in Data.saya, so jalankan reloads the
        // profile too.
        assertEquals(listOf("Pusat", "Cabang Pasar", "Cabang Terminal"), cabang.value.map { it.teks("nama") })
        assertTrue(Data.saya!!.cabang.any { it.nama == "Cabang Terminal" })
        coroutineScope { jalankan(this, proses, ctx, usaha, nama, cabang, "ok") { Api.put("/api/usaha", JSONObject().put("nama", "MAJU JAYA")) } }
        assertEquals("MAJU JAYA", nama.value)
        assertEquals("MAJU JAYA", Data.namaUsaha)
        // These two calls run outside jalankan, so cabang.value still holds the three old entries
        // and index 1 is still Cabang Pasar. Deleting it through jalankan and reloading leaves
        // only the renamed Terminal.
        ubahCabang(cabang.value[2], mutableStateOf("Terminal"), mutableStateOf("Jl. Terminal"))
        hapusCabang(cabang.value[0])
        coroutineScope { jalankan(this, proses, ctx, usaha, nama, cabang, "ok") { hapusCabang(cabang.value[1]) } }
        assertEquals(listOf("Terminal"), cabang.value.map { it.teks("nama") })
        // Cabang terakhir ditolak: pesannya jadi pesan singkat, proses selesai.
        coroutineScope { jalankan(this, proses, ctx, usaha, nama, cabang, "ok") { hapusCabang(cabang.value[0]) } }
        // A rejected action is reported and not rethrown, since the test goes on, and proses is
        // turned off again.
        assertEquals(false, proses.value)
        assertEquals(1, cabang.value.size)
    }

    @Test fun `laporan cabang menjumlah per cabang dan per kasir`() = runBlocking<Unit> {
        val hari = Format.isoHariIni()
        val l = Api.obj("/api/laporan/cabang?dari=$hari&sampai=$hari")
        val pusat = l.getJSONArray("cabang").getJSONObject(0)
        // teksLap formats one branch: Pusat has one transaction of 1.500.000 with a 10.000 fee and
        // one sale of 17.500.
        assertEquals("1 trx (Rp 1.500.000), admin Rp 10.000 • 1 jual, omzet Rp 17.500", teksLap(pusat))
        assertEquals(listOf("Pemilik Toko"), (0 until pusat.getJSONArray("kasir").length()).map { pusat.getJSONArray("kasir").getJSONObject(it).teks("nama") })
        assertEquals(2L, l.getJSONObject("total").optLong("jual"))
        // The total covers both branches: 17.500 from Pusat plus 35.000 from Cabang Pasar gives
        // 52.500 from 2 sales.
        assertEquals(52500L, l.getJSONObject("total").optLong("omzet"))
    }

    @Test fun `akun karyawan dibuat diberi izin diganti sandi lalu dihapus`() = runBlocking<Unit> {
        // The name is saved trimmed, " Kasir Dua " becoming "Kasir Dua", and the account is
        // assigned to Pusat.
        buatAkun(ctx, mutableStateOf("kasir2"), mutableStateOf("rahasia2"), mutableStateOf(" Kasir Dua "), mutableStateOf(false), mutableStateOf(Cabang("1", "Pusat", "")))
        gantiIzin("kasir2", JSONObject().put("kasbon", true))
        gantiSandi("kasir2", "baru123", ctx)
        val akun = Api.arr("/api/akun").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.teks("user") == "kasir2" }
        assertEquals("Kasir Dua", akun.teks("nama")); assertEquals("Pusat", akun.teks("cabangNama"))
        // The owner token is kept because logging in as kasir2 replaces Api.token.
        val tokenAdmin = Api.token
        Uji.masukSebagai("kasir2", "baru123")
        // Only kasbon was granted, so catat stays forbidden.
        assertTrue(Data.saya!!.boleh("kasbon") && !Data.saya!!.boleh("catat"))
        // An employee gets a 403 from the account list.
        assertEquals(403, assertThrows<ApiError> { runBlocking { Api.arr("/api/akun") } }.kode)
        Api.token = tokenAdmin
        hapusAkun("kasir2")
        // After deletion the same credentials no longer log in.
        assertThrows<ApiError> { runBlocking { Uji.masukSebagai("kasir2", "baru123") } }
    }
}
