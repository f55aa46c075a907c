/*
 * Saves transactions through cekSimpan as the Catat screen does and checks the result kind that
 * comes back, together with the saldo and transaction data reloaded afterwards. The kinds are
 * "ok", "dup" for a repeated reference, "mirip" for a probable repeat, and "gagal" for input
 * refused before sending. The paksa flag saves a "mirip" transaction anyway.
 */
package com.priverex.cekstruk.ui

import com.priverex.cekstruk.Uji
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.platform.Context
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class CatatTest {
    private val ctx = Context.aplikasi

    @BeforeEach fun mulai() = runBlocking<Unit> { Uji.segar(); Uji.masukSebagai("pemilik", "rahasia") }

    /** Simpan seperti tombol "Cek & Simpan" LayarCatat. */
    private suspend fun simpan(
        jenis: String = "tarik", rek: String = "1", ref: String = "", nominal: String = "1000000", biaya: String = "",
        tgl: String = "", jam: String = "", digital: Boolean = false, beli: String = "", jualH: String = "", paksa: Boolean = false,
    ): HasilCek {
        val s = Data.saldo!!
        // The channel "transfer", the customer "Ahmad" and phone "0812" are fixed here, and the
        // product label is filled only for digital items.
        return cekSimpan(s, s.jenis(jenis), ctx, rek, false, jenis, "transfer", tgl, jam, ref, nominal, biaya, false,
            "luar", false, "", "Ahmad", "0812", false, digital, if (digital) "Telkomsel 10rb" else "", beli, jualH, null, paksa)
    }

    @Test fun `tarik tunai menggeser saldo lalu ref yang sama ditolak sebagai duplikat`() = runBlocking<Unit> {
        // The reference is normalized: "ab-123 456" is stored as "AB123456", upper case with the
        // dash and the space removed.
        val h = simpan(ref = "ab-123 456", biaya = "10000")
        assertEquals("ok", h.jenis, h.teks)
        assertEquals("AB123456", h.trx!!.ref)
        // Tarik: cash keluar nominal, masuk biaya; rekening penampung bertambah nominal.
        assertEquals(8450000 - 1000000 + 10000, Data.saldo!!.cash)
        assertEquals(12350000 + 1000000, Data.saldo!!.rekening.first { it.id == 1L }.saldo)
        // The same normalized reference is reported as "dup" and is not saved.
        val dup = simpan(ref = "AB123456", biaya = "10000")
        assertEquals("dup", dup.jenis)
        assertTrue(dup.teks.contains("Nomor transaksi sama"))
    }

    @Test fun `tanggal jam dan nominal sama tanpa ref jadi mirip lalu bisa disimpan paksa`() = runBlocking<Unit> {
        // With no reference, a second entry with the same date, time and nominal comes back as
        // "mirip" and is not saved. paksa = true then saves it, which leaves two matching setor
        // entries.
        assertEquals("ok", simpan(jenis = "setor", tgl = "18/12/2026", jam = "09:00").jenis)
        assertEquals("mirip", simpan(jenis = "setor", tgl = "18/12/2026", jam = "09:00").jenis)
        assertEquals("ok", simpan(jenis = "setor", tgl = "18/12/2026", jam = "09:00", paksa = true).jenis)
        assertEquals(2, Data.trx.count { it.jenis == "setor" && it.tgl == "18/12/2026" })
    }

    @Test fun `isian yang kurang ditolak sebelum dikirim`() = runBlocking<Unit> {
        val jumlah = Data.trx.size
        // A missing nominal is refused as "gagal" with a message before any request is made.
        val h = simpan(nominal = "")
        assertEquals("gagal", h.jenis)
        assertTrue(h.teks.contains("Isi nominalnya dulu"))
        // A selling price of 10.000 below the buying price of 12.000 is refused as well.
        assertTrue(simpan(jenis = "digital", digital = true, beli = "12000", jualH = "10000").teks.contains("Harga jual lebih kecil"))
        // Reloading from the server shows that neither refused entry was stored.
        Data.muatTrx()
        assertEquals(jumlah, Data.trx.size)
    }

    @Test fun `produk digital mengurangi deposit sebesar harga beli dan menambah cash sebesar harga jual`() = runBlocking<Unit> {
        val h = simpan(jenis = "digital", rek = "3", digital = true, beli = "10200", jualH = "12000")
        assertEquals("ok", h.jenis, h.teks)
        // The profit is the selling price minus the buying price: 12.000 − 10.200 = 1.800.
        assertEquals(1800, h.trx!!.untung)
        assertEquals(8450000 + 12000, Data.saldo!!.cash)
        // The deposit account 3, DANA at 780.000, loses the buying price, while cash gains the
        // selling price.
        assertEquals(780000 - 10200, Data.saldo!!.rekening.first { it.id == 3L }.saldo)
    }
}
