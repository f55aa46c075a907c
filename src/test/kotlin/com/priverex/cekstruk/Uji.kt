/*
 * Pembantu uji: server pengganti (stubs/) segar di port CEKSTRUK_SERVER dan klien yang kosong.
 */
package com.priverex.cekstruk

import cekstruk.stub.mulai
import com.priverex.cekstruk.data.Api
import com.priverex.cekstruk.data.Data
import com.priverex.cekstruk.data.Sesi
import com.priverex.cekstruk.platform.Context
import com.sun.net.httpserver.HttpServer
import java.io.File

object Uji {
    private var server: HttpServer? = null
    val folder = File("target/uji-stub")

    /** Server baru dengan data awal stubs/data.json; token, cabang dan data klien dikosongkan. */
    fun segar() {
        server?.stop(0)
        folder.deleteRecursively()
        server = mulai(18765, File("stubs/data.json"), folder)
        Api.token = ""; Api.cabang = ""; Api.saatSesiHabis = null; Api.pesanSesiHabis = ""
        Data.kosongkan()
    }

    /** Masuk seperti layar masuk, lalu muat semua data seperti App. */
    suspend fun masukSebagai(user: String, pass: String) {
        masuk(Sesi(Context.aplikasi), user, pass)
        Data.muatSemua()
    }
}
