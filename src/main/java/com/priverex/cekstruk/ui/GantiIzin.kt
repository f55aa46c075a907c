/*
 * Posts a user's new permission object, nested whole under the izin key.
 */
package com.priverex.cekstruk.ui

import com.priverex.cekstruk.data.Api

import org.json.JSONObject

internal suspend fun gantiIzin(u: String, baru: JSONObject) {
    Api.post("/api/akun/izin", JSONObject().put("user", u).put("izin", baru))
}
