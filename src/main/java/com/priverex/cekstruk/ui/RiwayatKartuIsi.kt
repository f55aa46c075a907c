/*
 * Renders the riwayat list in a column: a Judul heading, a notice when the list is empty, then one
 * ItemRiwayat per record.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
fun ColumnScope.RiwayatKartuIsi(riwayat: MutableState<List<JSONObject>>) {
    Judul("Riwayat tutup kas")
    val data = riwayat.value
    if (data.isEmpty()) Text("Belum pernah tutup kas.", color = abu)
    // Only the first 60 records render; with 100 records, the last 40 are skipped.
    data.take(60).forEachIndexed { i, r ->
        if (i > 0) HorizontalDivider()
        ItemRiwayat(r)
    }
}
