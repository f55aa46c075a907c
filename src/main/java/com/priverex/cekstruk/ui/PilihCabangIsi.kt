/*
 * Shows a heading and a hint, then one full-width outlined button for each branch in s.cabang;
 * tapping a button calls Data.gantiCabang with that branch's id.
 */
package com.priverex.cekstruk.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Saya

@Composable
fun ColumnScope.PilihCabangIsi(s: Saya) {
    Judul("Pilih cabang dulu")
    Text("Halaman ini mencatat ke satu cabang. Pilih cabangnya:", color = Abu, fontSize = 13.sp)
    Spacer(Modifier.height(10.dp))
    // If s.cabang is empty, only the heading and the hint are shown, with no button to tap.
    s.cabang.forEach { c ->
        OutlinedButton(
            onClick = remember(c) { { Data.gantiCabang(c.id) } },
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
        ) { IsiTombolCabang(c) }
    }
}
