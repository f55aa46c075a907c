/*
 * Posts the limit object under action "batas", then reloads the balance data.
 */
package com.priverex.cekstruk.ui

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import org.json.JSONObject

suspend fun simpanBatas(o: JSONObject) {
    Api.post("/api/kas", JSONObject().put("aksi", "batas").put("batas", o))
    Data.muatSaldo()
}
