/*
 * Renders one branch's report card from a JSON object: its name as title and a bold summary row,
 * then one entry per cashier from the "kasir" array, or a placeholder line when no cashiers are
 * listed.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priverex.cekstruk.data.Varian
import com.priverex.cekstruk.data.daftarObj
import com.priverex.cekstruk.data.teks

import org.json.JSONObject

// Kartu laporan satu cabang: ringkasan cabang dan rincian per kasir.
@Composable
internal fun ColumnScope.LaporanCabangKasirIsi(c: JSONObject) {
    Judul(teks(c, "nama"))
    BarisLap(c, tebal = true)
    val kasir = daftarObj(c.optJSONArray("kasir"))
    // With an empty cashier list the divider and "Per kasir" header are skipped and only the
    // placeholder text below is shown.
    if (kasir.isNotEmpty()) {
        HorizontalDivider(Modifier.padding(vertical = 6.dp))
        Text("Per kasir", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = navyTua)
        kasir.forEach { k ->
            Spacer(Modifier.height(6.dp))
            Text(teks(k, "nama"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(teksLap(k), fontSize = 12.sp, color = abu)
        }
    } else {
        Text(
            "Belum ada transaksi / penjualan",
            fontSize = 12.sp,
            color = abu
        )
    }
}

/** Angka ringkas satu cabang, kasir atau total: trx, nominal, biaya admin, jual dan omzet. */
internal fun teksLap(k: JSONObject): String {
    // The detail line depends on Varian: link shows transactions, nominal and admin fee;
    // pos shows sales count and turnover; otherwise the transaction part always appears
    // and the sales part is appended only when "jual" is above zero, so jual 0 gives the
    // transaction part alone. optLong yields 0 for missing keys, so absent figures show as
    // 0.
    return if (Varian.link) {
        "${k.optLong("trx")} trx (${rp(k.optLong("nominal"))}), admin ${rp(k.optLong("biayaAdmin"))}"
    } else if (Varian.pos) {
        "${k.optLong("jual")} jual, omzet ${rp(k.optLong("omzet"))}"
    } else {
        "${k.optLong("trx")} trx (${rp(k.optLong("nominal"))}), admin ${rp(k.optLong("biayaAdmin"))}" +
            if (k.optLong("jual") > 0) " • ${k.optLong("jual")} jual, omzet ${rp(k.optLong("omzet"))}" else ""
    }
}

/** Baris ringkasan laporan cabang (atau total semua cabang). */
@Composable
internal fun BarisLap(data: JSONObject, tebal: Boolean = false) =
    Text(teksLap(data), fontSize = 13.sp, fontWeight = if (tebal) FontWeight.Bold else FontWeight.Normal)
