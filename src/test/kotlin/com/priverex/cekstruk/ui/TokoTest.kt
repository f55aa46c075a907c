/*
 * Tests three screen-level helpers (cancelling a sale, loading credit accounts, and the barcode
 * scanner input) by passing them Compose mutable states and then checking those states and the
 * shared Data. Each test calls Uji.segar and then Uji.masukSebagai first, so the expected values
 * depend on the records those calls set up (sale 501, product 202, account 5).
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import com.priverex.cekstruk.Uji
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Penjualan
import com.priverex.cekstruk.platform.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TokoTest {
    private val ctx = Context.aplikasi

    @Test fun `batal jual mengembalikan stok dan membalik pembayaran`() = runBlocking<Unit> {
        Uji.segar(); Uji.masukSebagai("kasir1", "kasir123")
        val p = Data.penjualan.first { it.id == 501L }
        val proses = mutableStateOf(true); val batalkan = mutableStateOf<Penjualan?>(p)
        // The reason is passed with spaces around it and is expected back trimmed; on success the
        // dialog state is cleared and proses ends false.
        batalkanPenjualan(p, ctx, mutableStateOf(" Salah input "), batalkan, proses)
        assertEquals(null, batalkan.value); assertEquals(false, proses.value)
        val baru = Data.penjualan.first { it.id == 501L }
        assertEquals("batal", baru.status); assertEquals("Salah input", baru.alasanBatal); assertEquals("Kasir Pasar", baru.dibatalkanOleh)
        assertEquals(14.5, Data.produk.first { it.id == 202L }.stok)
        // Expects the sale's 20000 payment into account 5 to be taken back out of a balance of
        // 1900000.
        assertEquals(1900000 - 20000, Data.saldo!!.rekening.first { it.id == 5L }.saldo)
        // Sekali lagi: ditolak, batalkan tetap terisi.
        val lagi = mutableStateOf<Penjualan?>(baru)
        batalkanPenjualan(baru, ctx, mutableStateOf("x"), lagi, proses)
        assertEquals(baru, lagi.value)
    }

    @Test fun `kasbon dimuat hanya dengan izin`() = runBlocking<Unit> {
        Uji.segar(); Uji.masukSebagai("kasir1", "kasir123")
        val daftar = mutableStateOf(listOf<JSONObject>())
        muatKasbonSaldo(daftar)
        assertEquals(listOf("Budi Santoso", "Rina"), daftar.value.map { it.getString("nama") })
        Uji.segar(); Uji.masukSebagai("pemilik", "rahasia")
        // Posting an empty izin object as the owner removes kasir1's permissions, so the next load
        // for kasir1 should give an empty list.
        com.priverex.cekstruk.data.Api.post("/api/akun/izin", JSONObject().put("user", "kasir1").put("izin", JSONObject()))
        Uji.masukSebagai("kasir1", "kasir123")
        val kosong = mutableStateOf(listOf<JSONObject>())
        muatKasbonSaldo(kosong)
        assertTrue(kosong.value.isEmpty())
    }

    @Test fun `kode dari kotak pemindai mencari produk menurut barcode`() = runBlocking<Unit> {
        Uji.segar(); Uji.masukSebagai("pemilik", "rahasia")
        val kode = mutableStateOf(" 8991000000101 "); val hasil = mutableStateOf<HasilScan?>(null); val jumlah = mutableStateOf(0)
        var tutup = 0
        val dapat = mutableStateOf<(String) -> HasilScan>({ cekHarga(it) })
        // The padded code is expected to be trimmed, the input cleared, the close callback run
        // once and jumlah raised to 1.
        pemindaiBarcodeMasuk(kode, false, { tutup++ }, FocusRequester(), dapat, hasil, jumlah)
        assertEquals(HasilScan("Indomie Goreng — Rp 3.500 / pcs — stok 48", true), hasil.value)
        assertEquals("", kode.value); assertEquals(1, tutup); assertEquals(1, jumlah.value)
        kode.value = "0000"
        pemindaiBarcodeMasuk(kode, false, { tutup++ }, FocusRequester(), dapat, hasil, jumlah)
        assertEquals(HasilScan("Kode 0000 tidak dikenal", false), hasil.value)
    }
}
