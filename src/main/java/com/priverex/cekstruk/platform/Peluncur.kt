/*
 * launch runs the contract synchronously and hands its result to selesai within the same call.
 */
package com.priverex.cekstruk.platform

/** Shim rememberLauncherForActivityResult: saat launch() dipanggil, langsung hasilkan hasilnya dan kirim ke `selesai`. */
class Peluncur<I, O>(private val k: Kontrak<I, O>, private val selesai: (O) -> Unit) {
    fun launch(masukan: I) { selesai(k.jalankan(masukan)) }
}
