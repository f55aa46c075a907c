/*
 * Sends a PUT to /api/cabang/{id}, with the id read from c and the trimmed name and address read
 * from both states at call time.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.teks
import org.json.JSONObject

/** Ubah nama/alamat cabang. */
suspend fun ubahCabang(c: JSONObject, nama: MutableState<String>, alamat: MutableState<String>) {
    Api.put(
        "/api/cabang/${c.teks("id")}",
        JSONObject().put("nama", nama.value.trim()).put("alamat", alamat.value.trim())
    )
}
