package com.priverex.cekstruk.ui

import androidx.compose.runtime.mutableStateOf
import com.priverex.cekstruk.Uji
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.ApiError
import com.priverex.cekstruk.data.angka
import com.priverex.cekstruk.data.teks
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KasTest {
    @Test fun `buka shift lalu tutup kas menghitung selisih nyata dikurangi catatan dan menutup shift`() = runBlocking<Unit> {
        Uji.segar(); Uji.masukSebagai("pemilik", "rahasia")
        val shift = mutableStateOf<JSONObject?>(null)
        val riwayat = mutableStateOf(listOf<JSONObject>())
        // Seperti tombol "Buka Shift" KartuShift.
        Api.post("/api/shift/buka", JSONObject().put("kasAwal", "8400000").put("pecahan", JSONObject()))
        muat(shift, riwayat)
        assertEquals(-50000, shift.value!!.angka("selisihAwal"))
        assertEquals(409, assertThrows<ApiError> { runBlocking { Api.post("/api/shift/buka", JSONObject().put("kasAwal", "1")) } }.kode)
        // Seperti IsiKartuTutupKas: semua rekening dengan saldo aslinya.
        val rek = JSONArray().put(JSONObject().put("id", "1").put("nominal", "12350000"))
            .put(JSONObject().put("id", "2").put("nominal", "4100000")).put(JSONObject().put("id", "3").put("nominal", "780000"))
        val h = Api.post("/api/tutupkas", JSONObject().put("cash", "8435000").put("rek", rek).put("catatan", "").put("pecahan", JSONObject()))
        assertEquals(-15000, h.getJSONObject("cash").angka("selisih"))
        assertEquals(-35000, h.angka("selisih"))
        assertEquals(warnaSelisih(-35000), Merah)
        muat(shift, riwayat)
        assertNull(shift.value)
        assertEquals(h.teks("id"), riwayat.value.first().teks("id"))
    }
}
