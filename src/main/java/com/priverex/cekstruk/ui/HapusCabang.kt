/*
 * Sends a DELETE to /api/cabang/{id}, with the id read from c.
 */
package com.priverex.cekstruk.ui

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.teks
import org.json.JSONObject

/** Hapus cabang. */
suspend fun hapusCabang(c: JSONObject) {
    Api.delete("/api/cabang/${c.teks("id")}")
}
