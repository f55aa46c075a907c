/*
 * Reads JSON fields leniently, so missing, null or badly typed values fall back to empty text, 0
 * or 0.0 instead of throwing. It also converts stock quantities between doubles and comma-decimal
 * text.
 */
package com.priverex.cekstruk.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.ts(k: String): String = if (has(k) && !isNull(k)) optString(k, "") else ""

internal fun JSONObject.tl(k: String): Long {
    if (!has(k) || isNull(k)) return 0L
    // Only the digits of a text value are kept, so "1.250" reads as 1250 and any sign or decimal
    // point is dropped.
    return when (val v = opt(k)) {
        is Number -> v.toLong()
        is String -> v.filter { it.isDigit() }.toLongOrNull() ?: 0L
        else -> 0L
    }
}

internal fun JSONObject.td(k: String): Double {
    if (!has(k) || isNull(k)) return 0.0
    return when (val v = opt(k)) {
        is Number -> v.toDouble()
        is String -> v.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
}

internal fun JSONArray?.tobjs(): List<JSONObject> {
    if (this == null) return emptyList()
    val list = ArrayList<JSONObject>()
    // Entries that are not objects are skipped rather than kept as null.
    for (i in 0 until this.length()) this.optJSONObject(i)?.let { list.add(it) }
    return list
}

/** Stok desimal jadi teks: bilangan bulat tanpa desimal ("3"), pecahan jadi ber-koma ("0,6", "2,5") */
fun teksQty(d: Double): String {
    // Whole numbers skip formatting: 3.0 gives "3".
    if (d == kotlin.math.floor(d) && !d.isInfinite()) return d.toLong().toString()
    // A fraction is cut to two decimals, then trailing zeros and the dot are trimmed: 2.5 becomes
    // "2.50", then "2.5", then "2,5".
    return "%.2f".format(Locale.US, d).trimEnd('0').trimEnd('.').replace('.', ',')
}

/** Teks qty (pakai , atau .) jadi angka desimal, dibulatkan 2 desimal. Selain itu 0 */
fun bacaQty(s: String): Double = s.trim().replace(',', '.').toDoubleOrNull()?.let { Math.round(it * 100) / 100.0 } ?: 0.0
