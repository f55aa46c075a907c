/*
 * Builds an account-creation payload from form state, posts it, shows a toast, then clears most
 * fields.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Cabang
import com.priverex.cekstruk.platform.Context
import com.priverex.cekstruk.platform.Toast

import org.json.JSONObject

internal suspend fun buatAkun(
    ctx: Context,
    userState: MutableState<String>,
    passState: MutableState<String>,
    namaState: MutableState<String>,
    ownerState: MutableState<Boolean>,
    cabangBaruState: MutableState<Cabang?>
) {
    // Only the name is trimmed; user and password are sent exactly as typed.
    val isi = JSONObject().put("user", userState.value)
        .put("pass", passState.value)
        .put("nama", namaState.value.trim())
        .put("admin", ownerState.value)
    // Only non-admin accounts get a cabang key, and it is left out when no branch is selected.
    if (!ownerState.value) cabangBaruState.value?.let { isi.put("cabang", it.id) }
    Api.post("/api/akun", isi)
    Toast.makeText(ctx, "Akun dibuat", Toast.LENGTH_SHORT).show()
    // Clearing runs only after the post returns, so a throwing post leaves the form filled;
    // cabangBaruState is never reset.
    userState.value = ""; namaState.value = ""; passState.value = ""; ownerState.value = false
}
