/*
 * Deletes a Jenis on the server by its id, then reloads the balance data.
 */
package com.priverex.cekstruk.ui

import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Jenis

suspend fun hapusJenis(j: Jenis) {
    Api.delete("/api/jenis/${j.id}")
    Data.muatSaldo()
}
