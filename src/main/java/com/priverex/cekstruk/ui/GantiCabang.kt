/*
 * Posts a user's branch change, sending only the branch id instead of the whole Cabang object.
 */
package com.priverex.cekstruk.ui

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Cabang

import org.json.JSONObject

internal suspend fun gantiCabang(u: String, c: Cabang) {
    Api.post("/api/akun/cabang", JSONObject().put("user", u).put("cabang", c.id))
}
