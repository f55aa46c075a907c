/*
 * Compose content invoked as an extension on a Column's scope, so its rows stack vertically inside
 * the caller's Column.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.priverex.cekstruk.data.Format
import com.priverex.cekstruk.data.Saldo

/** Isi kartu "Saldo saat ini": saldo tiap rekening, uang cash, lalu total. */
class SaldoKartuIsi(private val saldo: Saldo) {
    @Composable
    operator fun ColumnScope.invoke() {
        Judul("Saldo saat ini")
        // Rows keep the order of saldo.rekening; an empty list shows only the cash and total rows.
        saldo.rekening.forEach { BarisNilai(it.nama, Format.rp(it.saldo)) }
        BarisNilai("Uang cash", Format.rp(saldo.cash))
        BarisNilai("TOTAL", Format.rp(saldo.total), tebal = true)
    }
}
