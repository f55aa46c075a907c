/*
 * Posts the kirimCadangan flag as kirimTelegram to /api/cadangan and replaces cadangan with the
 * server's reply.
 */
package com.priverex.cekstruk.ui

import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.Api
import org.json.JSONObject

internal suspend fun simpanCadangan(
    kirimCadangan: MutableState<Boolean>,
    cadangan: MutableState<JSONObject>
) {
    cadangan.value =
        Api.post("/api/cadangan", JSONObject().put("kirimTelegram", kirimCadangan.value))
}
