/*
 * Checks login, session expiry, menus by permission, branch switching, preview mode and the
 * low-balance warning against the stub server from Uji. Each test first calls Uji.segar, so the
 * server data, the client token, the branch and the Data caches start empty. A test then either
 * logs in through masuk or Uji.masukSebagai and loads data with Data.muatSemua. The shared state
 * lives in the Api and Data singletons, and Sesi keeps the token between instances.
 */
package com.priverex.cekstruk

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.ApiError
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Sesi
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.DataContoh
import com.priverex.cekstruk.ui.peringatanSaldo
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AppTest {
    /**
     * A fresh server and a cleared client before every test keep the results from depending on
     * test order.
     */
    @BeforeEach fun mulai() = Uji.segar()

    @Test fun `masuk menolak isian kosong dan sandi salah lalu menyimpan sesi`() = runBlocking<Unit> {
        val sesi = Sesi(Context.aplikasi)
        // The empty password is rejected as IllegalArgumentException before any request is made,
        // while the wrong password below comes back from the server as ApiError and leaves
        // Api.token empty.
        assertEquals("Isi user dan sandi dulu", assertThrows<IllegalArgumentException> { runBlocking { masuk(sesi, "pemilik", "") } }.message)
        val e = assertThrows<ApiError> { runBlocking { masuk(sesi, "pemilik", "salah") } }
        assertEquals("User atau sandi salah", e.message)
        assertEquals("", Api.token)
        masuk(sesi, "pemilik", "rahasia")
        assertTrue(Api.token.isNotEmpty())
        // A new Sesi on the same context reads back the token that masuk stored, which shows the
        // login was persisted and not only held in Api.
        assertEquals(Api.token, Sesi(Context.aplikasi).token)
        Data.muatSemua()
        assertEquals("MAJU BRILink", Data.namaUsaha)
        assertEquals(3, Data.saldo!!.rekening.size)
    }

    @Test fun `sesi yang diakhiri server kembali ke layar masuk`() = runBlocking<Unit> {
        Uji.masukSebagai("pemilik", "rahasia")
        val sesi = Sesi(Context.aplikasi)
        var habis = false
        // The callback runs when the server rejects the token; here it calls keluar and records
        // that it fired.
        Api.saatSesiHabis = { keluar(sesi); habis = true }
        // This token was never issued by the fresh stub server, so the next request is refused as
        // an expired session.
        Api.token = "token-lama"
        assertThrows<ApiError> { runBlocking { Data.muatSaya() } }
        assertTrue(habis)
        assertEquals("", sesi.token)
        // keluar also empties the Data caches, so the saldo loaded at login is gone.
        assertEquals(null, Data.saldo)
    }

    @Test fun `menu karyawan mengikuti izinnya dan tanpa halaman admin`() = runBlocking<Unit> {
        Uji.masukSebagai("kasir1", "kasir123")
        // menuTampil filters MENU by the user's permissions: kasir1 keeps catat and kas but gets
        // no admin pages, and the owner gets every entry.
        val kode = menuTampil(Data.saya).map { it.kode }
        assertTrue("catat" in kode && "kas" in kode)
        assertTrue("usaha" !in kode && "karyawan" !in kode && "pengaturan" !in kode && "printer" !in kode)
        Uji.segar(); Uji.masukSebagai("pemilik", "rahasia")
        assertEquals(MENU.size, menuTampil(Data.saya).size)
    }

    @Test fun `ganti cabang memuat data cabang itu dan karyawan hanya melihat cabangnya`() = runBlocking<Unit> {
        Uji.masukSebagai("pemilik", "rahasia")
        // gantiCabang only selects a branch, and muatSemua then reloads the data for it.
        Data.gantiCabang("2")
        Data.muatSemua()
        assertEquals("Cabang Pasar", Data.saya!!.cabangAktifNama)
        assertEquals(listOf("BRI Pasar", "Mandiri", "OVO"), Data.saldo!!.rekening.map { it.nama })
        Data.gantiCabang("semua"); Data.muatSemua()
        assertTrue(Data.semuaCabang)
        // "semua" merges every branch, so the 3 accounts of Pusat plus the 3 of Cabang Pasar give
        // 6.
        assertEquals(6, Data.saldo!!.rekening.size)
        Uji.segar(); Uji.masukSebagai("kasir1", "kasir123")
        // kasir1 is limited to branch "2", both in its branch list and in the transactions it can
        // see.
        assertEquals(listOf("2"), Data.saya!!.cabang.map { it.id })
        assertTrue(Data.trx.all { it.cabang == "2" })
    }

    @Test fun `mode pratinjau masuk dan memuat data contoh tanpa server`() = runBlocking<Unit> {
        Data.kosongkan(); Data.namaUsaha = ""
        // With Api.contoh set, requests are answered locally by DataContoh.jawab; the finally
        // block clears it so later tests reach the stub server again.
        Api.contoh = DataContoh::jawab
        try {
            masuk(Sesi(Context.aplikasi), "demo", "pratinjau")
            Data.muatSemua()
        } finally { Api.contoh = null }
        assertEquals("pratinjau", Api.token)
        assertEquals("MAJU BRILink", Data.namaUsaha)
        assertEquals("Pemilik Contoh", Data.saya!!.nama)
        assertEquals(listOf("BRI Utama" to 12350000L, "BCA" to 4120000L, "DANA" to 780000L), Data.saldo!!.rekening.map { it.nama to it.saldo })
        assertEquals(8, Data.trx.size)
    }

    @Test fun `beranda memperingatkan saldo di bawah batas`() = runBlocking<Unit> {
        Uji.masukSebagai("pemilik", "rahasia")
        // DANA's 780.000 is below its 1.000.000 limit, so it yields one warning; the other
        // accounts stay above their limits and add none.
        assertEquals(listOf("Saldo DANA tinggal Rp 780.000 (batas Rp 1.000.000)"), peringatanSaldo(Data.saldo!!))
    }
}
