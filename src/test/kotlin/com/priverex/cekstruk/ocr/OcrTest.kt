/*
 * Draws a synthetic receipt, passes it through bacaStruk and compares the fields it extracts. A
 * blank image must give null. The second test calls StrukParser.cariRef and StrukParser.cariJam
 * directly on text laid out in other ways, with no image and no OCR involved.
 */
package com.priverex.cekstruk.ocr

import com.priverex.cekstruk.Uji
import com.priverex.cekstruk.ui.bacaStruk
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** OCR lewat stubs/powershell.exe (tesseract) seperti Gambar.kt memanggil skrip Windows. */
class OcrTest {
    /**
     * The height is 60 px plus 50 per line, and line i has its baseline at y = 60 + i*50 with x =
     * 30; the eight-line receipt below is therefore 460 px tall.
     */
    private fun struk(vararg baris: String) = BufferedImage(760, 60 + baris.size * 50, BufferedImage.TYPE_INT_RGB).also { b ->
        val g = b.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, b.width, b.height)
        g.color = Color.BLACK; g.font = Font(Font.MONOSPACED, Font.PLAIN, 26)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        baris.forEachIndexed { i, t -> g.drawString(t, 30, 60 + i * 50) }
        // The Graphics is released once every line is drawn; the image itself is returned through
        // also.
        g.dispose()
    }

    @Test fun `foto struk terbaca jadi isian dan foto kosong tidak terbaca`() = runBlocking<Unit> {
        val img = struk("BANK BRI", "TRANSFER BERHASIL", "Tanggal : 12/12/2026", "Jam : 10:47:21", "No. Ref : 123456789012",
            "Nominal : Rp 1.500.000", "Biaya Admin : Rp 6.500", "Nama Penerima : AHMAD FAUZI")
        Uji.segar(); Uji.masukSebagai("pemilik", "rahasia")
        val s = bacaStruk(img)!!
        // The fields come back normalized: the time loses its seconds (10:47:21 becomes 10:47),
        // the amounts lose "Rp" and their dots (Rp 1.500.000 becomes 1500000), and ket takes the
        // recipient name.
        assertEquals(listOf("123456789012", "12/12/2026", "10:47", "1500000", "6500", "AHMAD FAUZI"), listOf(s.ref, s.tgl, s.jam, s.nominal, s.biaya, s.ket))
        val kosong = BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).also { it.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 600, 400) } }
        // An image with no text gives null, not a result with empty fields.
        assertNull(bacaStruk(kosong))
    }

    @Test fun `nomor ref dan jam terbaca dari bentuk teks struk yang lain`() {
        // Label berakhir titik dua, nomor di baris berikutnya.
        assertEquals("123456789012", StrukParser.cariRef("No. Referensi:\n123456789012"))
        // Nomor menempel pada titik dua label.
        assertEquals("123456789012", StrukParser.cariRef("No.Ref:123456789012"))
        // Nominal dengan sen pada baris berlabel transaksi bukan nomor ref.
        assertEquals("123456789012", StrukParser.cariRef("Total Transaksi Rp 1.500.000,00\nNo. Ref 123456789012"))
        // Tanggal bertitik sesudah label waktu bukan jam.
        assertEquals("14:30", StrukParser.cariJam("Waktu Transaksi : 10.06.2026 14:30:15"))
    }
}
