/*
 * A check result holding a kind, its text and an optional transaction that defaults to null.
 */
package com.priverex.cekstruk.ui

import com.priverex.cekstruk.data.Trx

private data class HasilCek(val jenis: String, val teks: String, val trx: Trx? = null)
