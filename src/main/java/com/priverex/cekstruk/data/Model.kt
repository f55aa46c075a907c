/*
 * Defines the built-in transaction types, each with a direction saying whether money comes in or
 * goes out, the REK_CASH constant, and internal null-safe JSON readers shared by the data
 * package.
 */
package com.priverex.cekstruk.data

import org.json.JSONArray
import org.json.JSONObject

/** Jenis transaksi bawaan. */
val JENIS_BAWAAN = listOf(
    Jenis("tarik", "Tarik Tunai", "keluar"),
    Jenis("transfer", "Transfer", "masuk"),
    Jenis("setor", "Setor Tunai", "masuk"),
    Jenis("tagihan", "Bayar Tagihan", "masuk"),
    Jenis("topup", "Top-up e-Wallet", "masuk"),
    Jenis("digital", "Produk Digital", "masuk"),
)
const val REK_CASH = "cash"

// Baca JSON aman (null-safe).
internal fun JSONObject.s(k: String) = if (has(k) && !isNull(k)) optString(k, "") else ""
/**
 * Unlike angka, this drops the minus sign along with other non-digits, so "-1.500" reads as 1500.
 */
internal fun JSONObject.l(k: String): Long = if (!has(k) || isNull(k)) 0 else when (val v = opt(k)) {
    is Number -> v.toLong()
    is String -> v.filter { it.isDigit() }.toLongOrNull() ?: 0
    else -> 0
}
internal fun JSONArray?.objs() = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
