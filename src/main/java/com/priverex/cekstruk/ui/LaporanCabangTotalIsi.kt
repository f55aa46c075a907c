/*
 * Renders the all-branches total card: a fixed title above a bold summary row built from the given
 * totals object.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

// Kartu Laporan total semua cabang.
@Composable
internal fun ColumnScope.LaporanCabangTotalIsi(t: JSONObject) {
    Judul("Total semua cabang")
    BarisLap(t, tebal = true)
}
