/*
 * Calls the settings actions directly, each with state holders like the settings screen: fee
 * rules, balance limits, custom transaction types, Telegram notification and backup. After each
 * save, the result is read back through Data.saldo or through the state objects those calls
 * update.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.priverex.cekstruk.Uji
import com.priverex.cekstruk.data.ApiError
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Jenis
import com.priverex.cekstruk.data.benar
import com.priverex.cekstruk.data.teks
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PengaturanTest {
    @BeforeEach fun mulai() = runBlocking<Unit> { Uji.segar(); Uji.masukSebagai("pemilik", "rahasia") }

    @Test fun `tarif tersimpan dipakai biaya otomatis`() = runBlocking<Unit> {
        // The tarik fee is 3.000 for each 50.000 step, the tagihan fee is 2.500 and the EDC fee is
        // left blank. In the bill rates, "Listrik " is trimmed and "Rp 4.000" is parsed, while the
        // unnamed and the zero entries are dropped.
        simpanTarif(mutableStateOf(true), mutableStateOf("3000"), mutableStateOf("50000"), mutableStateOf("2500"),
            mutableStateOf(""), mutableStateListOf("Listrik " to "Rp 4.000", "" to "1000", "Air" to "0"))
        val s = Data.saldo!!
        // 60.000 spans 2 steps of 50.000, so 2 × 3.000 = 6.000.
        assertEquals(6000L, s.biayaOtomatis("tarik", 60000))       // 2 kelipatan 50rb
        assertEquals(2500L, s.biayaOtomatis("tagihan", 60000))
        assertEquals(null, s.biayaOtomatis("edc1", 60000))         // biaya EDC dikosongkan
        assertEquals(listOf("Listrik" to 4000L), s.tarif("tagihan").map { it.nama to it.biaya })
    }

    @Test fun `batas saldo diganti utuh dan jenis sendiri bisa ditambah lalu dihapus`() = runBlocking<Unit> {
        // The saved map replaces the old limits entirely, so only account "2" keeps a limit.
        simpanBatas(JSONObject().put("2", "5000000"))
        assertEquals(mapOf("2" to 5000000L), Data.saldo!!.batasMin)
        // The name is trimmed, so the type is found as "Setor Kilat".
        simpanJenis(mutableStateOf(" Setor Kilat "), mutableStateOf("masuk"))
        val j = Data.saldo!!.jenisKustom.first { it.nama == "Setor Kilat" }
        hapusJenis(j)
        assertTrue(Data.saldo!!.jenisKustom.none { it.id == j.id })
        // A built-in type such as tarik cannot be deleted; the server answers 400.
        assertEquals(400, assertThrows<ApiError> { runBlocking { hapusJenis(Jenis("tarik", "Tarik Tunai", "keluar")) } }.kode)
    }

    @Test fun `telegram dan cadangan`() = runBlocking<Unit> {
        val notif = mutableStateOf(JSONObject())
        val token = mutableStateOf("123456:ABC-bot-uji"); val chat = mutableStateOf("")
        // The chat id is looked up with the bot token and written into chat; an unknown token
        // fails.
        cariChatId(token, chat)
        assertEquals("987654321", chat.value)
        assertThrows<ApiError> { runBlocking { cariChatId(mutableStateOf("tidak-dikenal"), chat) } }
        simpanNotif(token, chat, mutableStateOf("21"), mutableStateOf(true), notif)
        // After saving, the server reports only that a token exists and never returns it, and the
        // token field is cleared.
        assertTrue(notif.value.benar("adaToken") && !notif.value.has("token"))
        assertEquals("", token.value)
        tesNotif(notif)
        assertEquals("Pesan uji terkirim", notif.value.teks("pesan"))
        val cadangan = mutableStateOf(JSONObject())
        simpanCadangan(mutableStateOf(true), cadangan)
        kirimCadangan(cadangan)
        // Sending a backup records the time of the last one.
        assertTrue(cadangan.value.teks("terakhir").isNotEmpty())
    }
}
