/*
 * Covers the reports in three ways. The BRILink report card on screen is checked, and so is the
 * toast when expenses fail to load, on both report screens. The store report is turned into an
 * .xlsx workbook by Excel.buat and unzipped to check its sheets and cells. Column names past Z and
 * the escaping of sheet names are also checked.
 */
package com.priverex.cekstruk.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.priverex.cekstruk.Uji
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.ApiError
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Excel
import com.priverex.cekstruk.data.Format
import com.priverex.cekstruk.platform.DataContoh
import com.priverex.cekstruk.platform.PesanSingkat
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class LaporanTest {
    /**
     * Reads every zip entry into a map from its name to its text, in archive order.
     */
    private fun isiZip(b: ByteArray): Map<String, String> {
        val hasil = LinkedHashMap<String, String>()
        ZipInputStream(ByteArrayInputStream(b)).use { z -> while (true) { val e = z.nextEntry ?: break; hasil[e.name] = z.readBytes().decodeToString() } }
        return hasil
    }

    @Test fun `laporan brilink hari ini menghitung transaksi biaya admin dan laba bersih`() = runComposeUiTest {
        runBlocking { Uji.segar(); Uji.masukSebagai("pemilik", "rahasia") }
        setContent { LayarLaporan() }
        // The expense item appears last, once the screen's loads are done.
        waitUntilAtLeastOneExists(hasText("Plastik & lakban"), 5000)
        // Pusat hari ini: 1 tarik 1.500.000 dengan admin 10.000; pengeluaran usaha 25.000.
        val kartu = onNodeWithText("LABA BERSIH").onParent().onChildren().fetchSemanticsNodes()
            .map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        // The net profit is the admin fee minus business expenses: 10.000 − 25.000 = −15.000, and
        // the card's children appear in this order.
        assertEquals(listOf("Laba bersih", "LABA BERSIH", "-Rp 15.000", "Transaksi", "perputaran Rp 1.500.000", "1",
            "Biaya admin", "Rp 10.000", "Pengeluaran usaha", "Rp 25.000"), kartu)
    }

    @Test fun `laporan brilink dan toko memberi tahu bila pengeluaran gagal dimuat`() = runComposeUiTest {
        var toko by mutableStateOf(false)
        // Only expense requests fail, with 503; every other path is answered by DataContoh so the
        // rest of the screen loads.
        Api.contoh = { m, p -> if (p.startsWith("/api/pengeluaran")) throw ApiError("Server sedang sibuk", 503) else DataContoh.jawab(m, p) }
        try {
            PesanSingkat.teks = ""
            setContent { if (toko) LayarLaporanToko() else LayarLaporan() }
            waitUntil(timeoutMillis = 5000) { PesanSingkat.teks == "Server sedang sibuk" }
            // The message is cleared before switching, so the second wait proves that the store
            // screen reports the failure too.
            PesanSingkat.teks = ""; toko = true
            waitUntil(timeoutMillis = 5000) { PesanSingkat.teks == "Server sedang sibuk" }
        } finally { Api.contoh = null }
    }

    @Test fun `laporan toko hari ini jadi buku kerja xlsx dengan angka sebagai angka`() = runBlocking<Unit> {
        Uji.segar(); Uji.masukSebagai("pemilik", "rahasia")
        Data.gantiCabang("semua"); Data.muatSemua()
        val hari = Format.isoHariIni()
        val r = RingkasToko(Data.penjualan.filter { it.iso == hari }, emptyList())
        // Today's sales across all branches are grouped by cashier: Kasir Pasar 35.000 and Pemilik
        // Toko 17.500, with the last figure of each entry as computed by RingkasToko.
        assertEquals(listOf(PerKasir("Kasir Pasar", 1, 35000, 5000), PerKasir("Pemilik Toko", 1, 17500, 3900)), r.perKasir)
        val zip = isiZip(Excel.buat(lembarExcelToko(hari, hari, r)))
        assertTrue(zip.keys.containsAll(listOf("[Content_Types].xml", "xl/workbook.xml", "xl/_rels/workbook.xml.rels", "xl/worksheets/sheet4.xml")))
        assertEquals(4, Regex("<sheet ").findAll(zip.getValue("xl/workbook.xml")).count())
        val ringkasan = zip.getValue("xl/worksheets/sheet1.xml")
        // The omzet 17.500 + 35.000 = 52.500 is written as a numeric value, not as text.
        assertTrue(ringkasan.contains("<c r=\"B5\"><v>52500</v></c>"), ringkasan)   // Omzet
        // Text cells are written inline with their whitespace preserved.
        assertTrue(ringkasan.contains("<t xml:space=\"preserve\">MAJU BRILink</t>"))
    }

    @Test fun `nama kolom excel melewati Z`() {
        // One row holding 1 to 28, so that column 27 becomes AA and column 28 becomes AB.
        val baris = listOf((1..28).map { it })
        val sheet = isiZip(Excel.buat(listOf(Excel.Lembar("A&B", baris)))).getValue("xl/worksheets/sheet1.xml")
        assertTrue(sheet.contains("<c r=\"Z1\"><v>26</v></c><c r=\"AA1\"><v>27</v></c><c r=\"AB1\"><v>28</v></c>"))
        // The ampersand in the sheet name is escaped in workbook.xml.
        assertTrue(isiZip(Excel.buat(listOf(Excel.Lembar("A&B", baris)))).getValue("xl/workbook.xml").contains("name=\"A&amp;B\""))
    }
}
