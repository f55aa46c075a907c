/*
 * Calls /api/cadangan/kirim with no body argument, overwriting cadangan with the returned JSON.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Api
import org.json.JSONObject

internal suspend fun kirimCadangan(cadangan: MutableState<JSONObject>) {
    cadangan.value = Api.post("/api/cadangan/kirim")
}
