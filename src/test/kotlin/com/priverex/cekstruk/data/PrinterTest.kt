/*
 * Prints to a file instead of a device. The address com:UJI is set through AturPrinter, and the
 * test output is then read back from the file. One test prints a receipt through cekSimpan with
 * automatic printing on, and another reprints a stored sale with Printer.cetakJual. The tests
 * check the fixed opening and closing byte sequences and look for the expected text inside the
 * receipt.
 */
package com.priverex.cekstruk.data

import com.priverex.cekstruk.Uji
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.ui.cekSimpan
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Alamat com:UJI menulis byte ESC/POS ke berkas bernama \\.\UJI (di luar Windows). */
class PrinterTest {
    private val ctx = Context.aplikasi
    private val keluaran = File("""\\.\UJI""")

    /**
     * A new AturPrinter on the same context sees the saved settings, so they are reset after each
     * test to keep automatic printing from reaching other tests.
     */
    @AfterEach fun bersih() { keluaran.delete(); AturPrinter(ctx).apply { alamat = ""; otomatis = false } }

    @Test fun `tanpa printer dipilih minta pilih printer dulu`() = runBlocking<Unit> {
        AturPrinter(ctx).alamat = ""
        // With no address set, Printer.tes fails with IllegalStateException and writes nothing.
        assertEquals("Pilih printer dulu", assertThrows<IllegalStateException> { runBlocking { Printer.tes(ctx) } }.message)
    }

    @Test fun `catat dengan cetak otomatis menulis struk ESC-POS`() = runBlocking<Unit> {
        Uji.segar(); Uji.masukSebagai("pemilik", "rahasia")
        AturPrinter(ctx).apply { alamat = "com:UJI"; otomatis = true }
        val s = Data.saldo!!
        // The positional arguments follow CatatTest's simpan: "2" is the account, "250000" the
        // nominal, "5000" the fee and "Budi" the customer name.
        val h = cekSimpan(s, s.jenis("setor"), ctx, "2", false, "setor", "", "", "", "", "250000", "5000", false, "luar",
            false, "", "Budi", "", false, false, "", "", "", null, false)
        assertEquals("ok", h.jenis, h.teks)
        val b = keluaran.readBytes()
        // The output must begin and end with these exact byte sequences, whatever text comes
        // between them.
        assertArrayEquals(byteArrayOf(0x1B, 0x40), b.copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0x00), b.copyOfRange(b.size - 4, b.size))
        val teks = b.toString(Charsets.US_ASCII)
        // Amounts appear with dot thousands separators, and the business name and today's date are
        // printed as well.
        listOf("MAJU BRILink", "Setor Tunai", "250.000", "5.000", Format.tglHariIni()).forEach { assertTrue(teks.contains(it, ignoreCase = true), "$it tidak ada di struk:\n$teks") }
    }

    @Test fun `cetak penjualan dari riwayat jual memuat item total dan kembalian`() = runBlocking<Unit> {
        Uji.segar(); Uji.masukSebagai("pemilik", "rahasia")
        AturPrinter(ctx).alamat = "com:UJI"
        Printer.cetakJual(ctx, Data.penjualan.first { it.id == 500L })
        val teks = keluaran.readBytes().toString(Charsets.US_ASCII)
        // Each expected line is used as a Regex, so " +" accepts any run of padding spaces before
        // the amount and "." matches any character.
        listOf("Indomie Goreng", "3 pcs x Rp 3.500 +Rp 10.500", "Aqua 600ml", "2 btl x Rp 3.500 +Rp 7.000", "TOTAL +Rp 17.500", "Kembalian +Rp 2.500")
            .forEach { assertTrue(teks.contains(Regex(it)), "$it tidak ada di struk:\n$teks") }
    }
}
