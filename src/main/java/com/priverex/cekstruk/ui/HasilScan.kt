/*
 * A scan outcome: a message and whether the scan succeeded.
 */
package com.priverex.cekstruk.ui

data class HasilScan(val pesan: String, val berhasil: Boolean)
