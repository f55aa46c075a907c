/*
 * Calls /api/notif/tes with no body argument and keeps the server's reply in notif.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Api
import org.json.JSONObject

internal suspend fun tesNotif(notif: MutableState<JSONObject>) {
    notif.value = Api.post("/api/notif/tes")
}
