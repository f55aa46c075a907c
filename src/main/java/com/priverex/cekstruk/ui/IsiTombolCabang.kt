/*
 * Draws the inside of a branch button: an 18dp store icon, an 8dp gap, then the branch name.
 */
package com.priverex.cekstruk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.priverex.cekstruk.data.Cabang

@Composable
fun RowScope.IsiTombolCabang(c: Cabang) {
    // The icon has a null content description, so only the name text describes the button.
    Icon(Icons.Filled.Store, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(c.nama)
}
