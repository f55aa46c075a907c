/*
 * Shows the outcome of a cash closing. A bold headline is coloured by the sign of tot, and
 * positive means more real money than recorded. A short explanation follows, then the per-item
 * table built from the response r.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.priverex.cekstruk.data.Format

import kotlin.math.abs

import org.json.JSONObject

@Composable
internal fun ColumnScope.HasilSelisihKartu(tot: Long, r: JSONObject) {
    // The amount is shown without its sign. For example, tot = -15000 gives "Kas kurang " followed
    // by Format.rp(15000), and a zero shows no amount.
    Text(
        "${if (tot == 0L) "Kas cocok dengan catatan" else if (tot > 0) "Kas lebih " else "Kas kurang "}" + if (tot == 0L) "" else Format.rp(abs(tot)),
        color = warnaSelisih(tot), fontSize = 18.sp, fontWeight = FontWeight.Bold
    )
    Text(
        when {
            tot == 0L -> "Semua uang cash dan saldo sesuai catatan aplikasi."
            tot > 0 -> "Uang / saldo nyata LEBIH banyak dari catatan. Mungkin ada transaksi yang belum dicatat."
            else -> "Uang / saldo nyata KURANG dari catatan. Periksa transaksi hari ini, mungkin ada yang salah catat."
        },
        fontSize = 13.sp
    )
    TabelSelisih(r)
}
