/*
 * Passes the user name as the final segment of an Api.delete path.
 */
package com.priverex.cekstruk.ui

import com.priverex.cekstruk.data.Api

internal suspend fun hapusAkun(u: String) {
    Api.delete("/api/akun/$u")
}
