/*
 * Function forms of the lenient JSON readers, for callers that pass the object as the first
 * argument (Saldo, Penjualan, the report and settings screens). Each one hands on to the extension
 * of the same name; they live in their own file because a twin in Json.kt, Model.kt or Pos.kt
 * would clash with the extension on the JVM.
 */
package com.priverex.cekstruk.data

import org.json.JSONArray
import org.json.JSONObject

internal fun s(o: JSONObject, k: String) = o.s(k)
internal fun l(o: JSONObject, k: String) = o.l(k)
internal fun objs(a: JSONArray?) = a.objs()
internal fun tobjs(a: JSONArray?) = a.tobjs()

/** A null object reads as empty, like a missing key. */
fun teks(o: JSONObject?, k: String) = o?.teks(k).orEmpty()
fun angka(o: JSONObject, k: String) = o.angka(k)
fun benar(o: JSONObject, k: String) = o.benar(k)
fun daftarObj(a: JSONArray?) = a.daftarObj()
