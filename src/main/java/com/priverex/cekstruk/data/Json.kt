/*
 * Typed readers over org.json objects and arrays that return an empty string, zero, false or an
 * empty list instead of throwing when a key is missing or null.
 */
package com.priverex.cekstruk.data

import org.json.JSONArray
import org.json.JSONObject

// Ekstensi baca-JSON aman (field kosong/null menghasilkan nilai bawaan).
fun JSONObject.teks(k: String): String = if (has(k) && !isNull(k)) optString(k, "") else ""

/**
 * Strings keep only digits and '-', so "Rp -1.500" reads as -1500, while text that still fails to
 * parse gives 0.
 */
fun JSONObject.angka(k: String): Long =
  if (has(k) && !isNull(k)) when (val v = opt(k)) {
    is Number -> v.toLong()
    is String -> v.filter { it.isDigit() || it == '-' }.toLongOrNull() ?: 0L
    else -> 0L
  } else 0L

fun JSONObject.benar(k: String): Boolean = when (val v = opt(k)) {
  is Boolean -> v
  is String -> v == "true"
  else -> false
}

fun JSONArray?.daftarObj(): List<JSONObject> =
  if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
