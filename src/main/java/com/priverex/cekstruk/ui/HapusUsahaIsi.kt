/*
 * Shows HapusUsaha with the text teks reads from the "nama" field of usaha, which may still be
 * null here.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.priverex.cekstruk.data.teks
import org.json.JSONObject

@Composable
fun ColumnScope.HapusUsahaIsi(usaha: MutableState<JSONObject?>) = HapusUsaha(usaha.value?.teks("nama").orEmpty())
