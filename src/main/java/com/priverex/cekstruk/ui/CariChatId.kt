/*
 * Sends the entered token to /api/notif/cari-chat and copies the reply's chatId field into the
 * chatId state.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.teks
import org.json.JSONObject

internal suspend fun cariChatId(
    token: MutableState<String>,
    chatId: MutableState<String>
) {
    val r = Api.post("/api/notif/cari-chat", JSONObject().put("token", token.value))
    chatId.value = teks(r, "chatId")
}
