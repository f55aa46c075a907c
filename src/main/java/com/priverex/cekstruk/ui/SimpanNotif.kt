/*
 * Posts token, chat id, hour and on/off flag to /api/notif, then stores the server's reply in
 * notif.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Api
import org.json.JSONObject

internal suspend fun simpanNotif(
    token: MutableState<String>,
    chatId: MutableState<String>,
    jam: MutableState<String>,
    aktif: MutableState<Boolean>,
    notif: MutableState<JSONObject>
) {
    notif.value = Api.post(
        "/api/notif",
        JSONObject()
            .put("token", token.value)
            .put("chatId", chatId.value)
            .put("jam", jam.value)
            .put("aktif", aktif.value)
    )
    // Cleared only after the post returns, so the token does not stay in the form once saved.
    token.value = ""
}
