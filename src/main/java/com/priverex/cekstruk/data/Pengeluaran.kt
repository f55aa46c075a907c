/*
 * Models an expense record and builds a list of them from each object in a JSON array.
 */
package com.priverex.cekstruk.data

import org.json.JSONArray

data class Pengeluaran(val tgl: String, val nominal: Long, val prive: Boolean) {
    companion object {
        fun daftar(arr: JSONArray) = arr.objs().map {
            // A record without a "prive" key counts as false.
            Pengeluaran(it.s("tgl"), it.l("nominal"), it.optBoolean("prive", false))
        }
    }
}
