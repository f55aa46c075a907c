/*
 * Posts a new password for a user to the server, then shows a short toast that names the changed
 * user.
 */
package com.priverex.cekstruk.ui

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.Toast

import org.json.JSONObject

internal suspend fun gantiSandi(u: String, s: String, ctx: Context) {
    Api.post("/api/akun/sandi", JSONObject().put("user", u).put("pass", s))
    // If Api.post throws, this toast is skipped.
    Toast.makeText(ctx, "Sandi $u diganti", Toast.LENGTH_SHORT).show()
}
