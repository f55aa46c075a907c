/*
 * Renders LayarNasabah after a second setor for a customer whose name differs from the stored one
 * only in case and spacing. The test checks that the two spellings become one customer and that
 * searching filters the list.
 */
package com.priverex.cekstruk.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import com.priverex.cekstruk.Uji
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.platform.Context
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class NasabahTest {
    @Test fun `ejaan lain satu nama jadi satu nasabah dengan kasbonnya dan pencarian menyaring`() = runComposeUiTest {
        runBlocking {
            Uji.segar(); Uji.masukSebagai("pemilik", "rahasia")
            // Transaksi kedua Siti Aminah (data awal) dengan huruf besar, disimpan lewat Catat.
            val s = Data.saldo!!
            // " SITI AMINAH" has a leading space and upper case, yet it must merge with the stored
            // Siti Aminah.
            val h = cekSimpan(s, s.jenis("setor"), Context.aplikasi, "2", false, "setor", "", "", "", "", "200000", "", false,
                "luar", false, "", " SITI AMINAH", "", false, false, "", "", "", null, false)
            assertEquals("ok", h.jenis, h.teks)
            // Switching to all branches loads the customers from every branch.
            Data.gantiCabang("semua"); Data.muatSemua()
        }
        setContent { LayarNasabah() }
        waitUntilAtLeastOneExists(hasText("kasbon Rp 150.000"), 5000)
        // Siti Aminah (2 trx + kasbon), Budi Santoso, Rina (kasbon lunas saja).
        onNodeWithText("3 nasabah").assertExists()
        onNodeWithText("Siti Aminah").assertExists()
        // The total adds the new 200.000 to her existing 1.500.000 transaction.
        onNodeWithText("2 trx • Rp 1.700.000", substring = true).assertExists()
        // The search is case-insensitive: "budi" finds Budi Santoso.
        onNodeWithText("Cari nama / HP").performTextInput("budi")
        onNodeWithText("1 nasabah").assertExists()
        onNodeWithText("Budi Santoso").assertExists()
    }
}
