/*
 * Renders LayarKas in a Compose UI test against the stub server. The test opens a shift with a
 * cash amount, then closes the till with per-account balances and reads the differences shown on
 * screen. Every step waits until the screen has finished its server round trip before asserting.
 * The closing also ends the shift and adds a line to the history.
 */
package com.priverex.cekstruk.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import com.priverex.cekstruk.Uji
import com.priverex.cekstruk.platform.PesanSingkat
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class KasTest {
    @Test fun `buka shift lalu tutup kas di halaman kas menampilkan selisih dan riwayat`() = runComposeUiTest {
        runBlocking { Uji.segar(); Uji.masukSebagai("pemilik", "rahasia") }
        // The login and data load finish before the screen is composed, so it starts with a loaded
        // saldo.
        setContent { LayarKas() }
        waitUntilAtLeastOneExists(hasText("Buka Shift") and isEnabled(), 5000)   // shift & riwayat selesai dimuat
        // Kas awal kosong ditolak.
        onNodeWithText("Buka Shift").performClick()
        // Validation messages go to PesanSingkat.teks rather than to a node on screen.
        assertEquals("Isi uang cash di laci (isi 0 kalau kosong)", PesanSingkat.teks)
        // Catatan cash 8.450.000: laci 8.400.000 berarti kurang 50.000 saat buka.
        onNodeWithText("Uang cash di laci saat mulai (Rp)").performTextInput("8400000")
        onNodeWithText("Buka Shift").performClick()
        waitUntilAtLeastOneExists(hasText("Selisih saat buka"), 5000)
        onNodeWithText("-Rp 50.000").assertExists()
        // Tutup kas: cash kurang 15.000, BCA kurang 20.000, lainnya cocok.
        onNodeWithText("Uang cash di laci (Rp)").performTextInput("8435000")
        // Each account has its own field labelled by name; BRI Utama and DANA match their records,
        // and BCA's 4.100.000 is 20.000 short of 4.120.000.
        listOf("BRI Utama" to "12350000", "BCA" to "4100000", "DANA" to "780000")
            .forEach { (nama, nilai) -> onNodeWithText("Saldo asli $nama (Rp)").performTextInput(nilai) }
        onNodeWithText("Hitung selisih").performClick()
        // The total shortage adds cash and BCA: 15.000 + 20.000 = 35.000.
        waitUntilAtLeastOneExists(hasText("Kas kurang Rp 35.000"), 5000)
        onNodeWithText("-Rp 15.000").assertExists()
        onNodeWithText("-Rp 20.000").assertExists()
        onNodeWithText("-Rp 35.000").assertExists()      // baris riwayat
        onNodeWithText("Pemilik Toko", substring = true).assertExists()
        onNodeWithText("Belum ada shift yang dibuka", substring = true).assertExists()   // shift ikut tertutup
    }
}
